/*
 * Lets the signed-in user choose who a filter targets (everyone, or a country, state, district,
 * sub-district or school) and saves that choice to the server. onCreate reads the stored userId,
 * sets up views and listeners, and then asks the server for the current filter so its type can
 * preselect a radio button. Checking a radio button shows the spinners down to that level and
 * starts a chain of asynchronous location lookups through ApiClient. Each spinner choice past its
 * placeholder fetches the options for the next level. saveFilter reads only visible spinners that
 * hold a real choice, and previewUsers asks the server for a reach count tied to userId.
 */
package com.renveno.applifier;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilterActivity extends AppCompatActivity {
    private RadioGroup rgFilterType;
    private RadioButton rbAll, rbCountry, rbState, rbDistrict, rbSubDistrict, rbSchool;
    private Spinner spinnerCountry, spinnerState, spinnerDistrict, spinnerSubDistrict, spinnerSchool;
    private Button btnSaveFilter, btnPreview;
    private TextView tvUserCount;

    /**
     * Read from ApplifierPrefs in onCreate. It is an empty string when no user is stored, and that
     * empty value is still sent on every request.
     */
    private String userId;
    /**
     * Backing lists for the cascading spinners. Index 0 of each holds a placeholder, so a spinner
     * position above 0 means a real choice.
     */
    private List<String> states = new ArrayList<>();
    private List<String> districts = new ArrayList<>();
    private List<String> subDistricts = new ArrayList<>();
    /**
     * Holds whole rows aligned with spinnerSchool but without its placeholder, so the school at
     * spinner position p is schools.get(p - 1). saveFilter relies on this to find school_id.
     */
    private List<ApiClient.LocationItem> schools = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // saveFilter and previewUsers send userId, so it is read here before any listener can
        // fire.
        SharedPreferences prefs = getSharedPreferences("ApplifierPrefs", MODE_PRIVATE);
        userId = prefs.getString("userId", "");

        // The order matters: setupListeners needs the views that initViews finds.
        // loadCurrentFilter's later call to rgFilterType.check relies on the group listener
        // already being attached.
        initViews();
        setupListeners();
        loadCurrentFilter();
    }

    private void initViews() {
        rgFilterType = findViewById(R.id.rgFilterType);
        rbAll = findViewById(R.id.rbAll);
        rbCountry = findViewById(R.id.rbCountry);
        rbState = findViewById(R.id.rbState);
        rbDistrict = findViewById(R.id.rbDistrict);
        rbSubDistrict = findViewById(R.id.rbSubDistrict);
        rbSchool = findViewById(R.id.rbSchool);

        spinnerCountry = findViewById(R.id.spinnerCountry);
        spinnerState = findViewById(R.id.spinnerState);
        spinnerDistrict = findViewById(R.id.spinnerDistrict);
        spinnerSubDistrict = findViewById(R.id.spinnerSubDistrict);
        spinnerSchool = findViewById(R.id.spinnerSchool);

        btnSaveFilter = findViewById(R.id.btnSaveFilter);
        btnPreview = findViewById(R.id.btnPreview);
        tvUserCount = findViewById(R.id.tvUserCount);

        // Setup countries
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, new String[]{"India"});
        // Only one country is offered, so after this adapter is set the spinner has a selection,
        // and getSelectedItem in loadStates and saveFilter returns a value.
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(countryAdapter);
    }

    private void setupListeners() {
        // Any radio change rebuilds spinner visibility. This also runs when loadCurrentFilter
        // calls check on the group.
        rgFilterType.setOnCheckedChangeListener((group, checkedId) -> updateSpinnerVisibility());

        // A spinner reports its initial selection after its adapter is set, so states are
        // requested once even before a state-level filter is chosen.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadStates();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Position 0 is the placeholder and triggers no lookup. A real state fetches its
        // districts, and the same guard repeats at each level down to schools.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) loadDistricts();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinnerDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Replacing the sub-district adapter puts that spinner back at its placeholder, so
                // schools are fetched only after the user picks a new sub-district.
                if (position > 0) loadSubDistricts();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinnerSubDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) loadSchools();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        btnSaveFilter.setOnClickListener(v -> saveFilter());
        btnPreview.setOnClickListener(v -> previewUsers());
    }

    /**
     * Hides every spinner first, then shows those from country down to the chosen level. For
     * example, rbDistrict shows country, state and district. Each level deeper than country also
     * reloads states, which rebuilds the state spinner at its placeholder. rbAll and an unchecked
     * group leave all five hidden.
     */
    private void updateSpinnerVisibility() {
        int checkedId = rgFilterType.getCheckedRadioButtonId();
        
        // Starting from all hidden means that switching to a broader level, such as district to
        // country, hides the deeper spinners, and saveFilter then skips them.
        spinnerCountry.setVisibility(View.GONE);
        spinnerState.setVisibility(View.GONE);
        spinnerDistrict.setVisibility(View.GONE);
        spinnerSubDistrict.setVisibility(View.GONE);
        spinnerSchool.setVisibility(View.GONE);

        if (checkedId == R.id.rbCountry) {
            spinnerCountry.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.rbState) {
            spinnerCountry.setVisibility(View.VISIBLE);
            spinnerState.setVisibility(View.VISIBLE);
            loadStates();
        } else if (checkedId == R.id.rbDistrict) {
            spinnerCountry.setVisibility(View.VISIBLE);
            spinnerState.setVisibility(View.VISIBLE);
            spinnerDistrict.setVisibility(View.VISIBLE);
            loadStates();
        } else if (checkedId == R.id.rbSubDistrict) {
            spinnerCountry.setVisibility(View.VISIBLE);
            spinnerState.setVisibility(View.VISIBLE);
            spinnerDistrict.setVisibility(View.VISIBLE);
            spinnerSubDistrict.setVisibility(View.VISIBLE);
            loadStates();
        } else if (checkedId == R.id.rbSchool) {
            spinnerCountry.setVisibility(View.VISIBLE);
            spinnerState.setVisibility(View.VISIBLE);
            spinnerDistrict.setVisibility(View.VISIBLE);
            spinnerSubDistrict.setVisibility(View.VISIBLE);
            spinnerSchool.setVisibility(View.VISIBLE);
            loadStates();
        }
    }

    /**
     * Clears states, adds the placeholder and appends item.state for each returned row, then
     * installs a new adapter. A non-success or empty-body response changes nothing and shows no
     * message. Only a transport failure reaches onFailure and shows a toast.
     */
    private void loadStates() {
        String country = spinnerCountry.getSelectedItem().toString();
        // Only the country name is sent as the parent key. The other three location arguments are
        // null.
        ApiClient.getApiService().getLocations("states", country, null, null, null)
            .enqueue(new Callback<ApiClient.LocationsResponse>() {
                @Override
                public void onResponse(Call<ApiClient.LocationsResponse> call, 
                                     Response<ApiClient.LocationsResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        states.clear();
                        states.add("-- Select State --");
                        for (ApiClient.LocationItem item : response.body().data) {
                            states.add(item.state);
                        }
                        // A fresh adapter over the rebuilt list resets the state spinner to
                        // position 0, the placeholder, so no district lookup follows until the
                        // user picks again.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(FilterActivity.this,
                            android.R.layout.simple_spinner_item, states);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerState.setAdapter(adapter);
                    }
                }

                @Override
                public void onFailure(Call<ApiClient.LocationsResponse> call, Throwable t) {
                    Toast.makeText(FilterActivity.this, "Failed to load states", Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void loadDistricts() {
        // Follows the loadStates pattern one level down. The selected state name is the only
        // location argument sent.
        String state = spinnerState.getSelectedItem().toString();
        ApiClient.getApiService().getLocations("districts", null, state, null, null)
            .enqueue(new Callback<ApiClient.LocationsResponse>() {
                @Override
                public void onResponse(Call<ApiClient.LocationsResponse> call, 
                                     Response<ApiClient.LocationsResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        districts.clear();
                        districts.add("-- Select District --");
                        for (ApiClient.LocationItem item : response.body().data) {
                            // Each returned row contributes only its district field. Other fields
                            // of LocationItem are ignored at this level.
                            districts.add(item.district);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(FilterActivity.this,
                            android.R.layout.simple_spinner_item, districts);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerDistrict.setAdapter(adapter);
                    }
                }

                @Override
                public void onFailure(Call<ApiClient.LocationsResponse> call, Throwable t) {
                    Toast.makeText(FilterActivity.this, "Failed to load districts", Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void loadSubDistricts() {
        // Keyed by the district name alone. The country and state arguments are null here, even
        // though those spinners are visible.
        String district = spinnerDistrict.getSelectedItem().toString();
        ApiClient.getApiService().getLocations("sub_districts", null, null, district, null)
            .enqueue(new Callback<ApiClient.LocationsResponse>() {
                @Override
                public void onResponse(Call<ApiClient.LocationsResponse> call, 
                                     Response<ApiClient.LocationsResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        subDistricts.clear();
                        subDistricts.add("-- Select Sub District --");
                        for (ApiClient.LocationItem item : response.body().data) {
                            // Only sub_district is taken from each row. The resulting list feeds
                            // spinnerSubDistrict, whose listener calls loadSchools.
                            subDistricts.add(item.sub_district);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(FilterActivity.this,
                            android.R.layout.simple_spinner_item, subDistricts);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerSubDistrict.setAdapter(adapter);
                    }
                }

                @Override
                public void onFailure(Call<ApiClient.LocationsResponse> call, Throwable t) {
                    Toast.makeText(FilterActivity.this, "Failed to load sub districts", Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Unlike the other levels, this keeps whole LocationItem rows in schools, because saving needs
     * school_id while the spinner shows school_name.
     */
    private void loadSchools() {
        String subDistrict = spinnerSubDistrict.getSelectedItem().toString();
        ApiClient.getApiService().getLocations("schools", null, null, null, subDistrict)
            .enqueue(new Callback<ApiClient.LocationsResponse>() {
                @Override
                public void onResponse(Call<ApiClient.LocationsResponse> call, 
                                     Response<ApiClient.LocationsResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        // schools is cleared before refilling so its indices stay aligned with
                        // schoolNames minus the placeholder. For example, rows A and B give the
                        // spinner [placeholder, A, B] and schools [A, B].
                        schools.clear();
                        List<String> schoolNames = new ArrayList<>();
                        schoolNames.add("-- Select School --");
                        for (ApiClient.LocationItem item : response.body().data) {
                            schools.add(item);
                            schoolNames.add(item.school_name);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(FilterActivity.this,
                            android.R.layout.simple_spinner_item, schoolNames);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerSchool.setAdapter(adapter);
                    }
                }

                @Override
                public void onFailure(Call<ApiClient.LocationsResponse> call, Throwable t) {
                    Toast.makeText(FilterActivity.this, "Failed to load schools", Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Maps the checked radio button to a type string. The type stays "all" when rbAll or nothing
     * is checked. The request is then filled only from visible spinners past their placeholder.
     */
    private void saveFilter() {
        int checkedId = rgFilterType.getCheckedRadioButtonId();
        String filterType = "all";
        
        if (checkedId == R.id.rbCountry) filterType = "country";
        else if (checkedId == R.id.rbState) filterType = "state";
        else if (checkedId == R.id.rbDistrict) filterType = "district";
        else if (checkedId == R.id.rbSubDistrict) filterType = "sub_district";
        else if (checkedId == R.id.rbSchool) filterType = "school";

        ApiClient.FilterRequest request = new ApiClient.FilterRequest(userId, filterType);
        // Country is set for every type, including all, because the country spinner keeps its
        // single entry whether it is shown or hidden.
        request.country = spinnerCountry.getSelectedItem().toString();
        
        // The visibility check keeps choices in hidden deeper spinners out of the request. For
        // example, when the type is state, a district picked earlier is not sent.
        if (spinnerState.getVisibility() == View.VISIBLE && spinnerState.getSelectedItemPosition() > 0) {
            request.state = spinnerState.getSelectedItem().toString();
        }
        if (spinnerDistrict.getVisibility() == View.VISIBLE && spinnerDistrict.getSelectedItemPosition() > 0) {
            request.district = spinnerDistrict.getSelectedItem().toString();
        }
        if (spinnerSubDistrict.getVisibility() == View.VISIBLE && spinnerSubDistrict.getSelectedItemPosition() > 0) {
            request.subDistrict = spinnerSubDistrict.getSelectedItem().toString();
        }
        if (spinnerSchool.getVisibility() == View.VISIBLE && spinnerSchool.getSelectedItemPosition() > 0) {
            // Subtracts one to skip the placeholder. The bounds check keeps the lookup inside
            // schools if its size differs from the spinner's list.
            int schoolPos = spinnerSchool.getSelectedItemPosition() - 1;
            if (schoolPos >= 0 && schoolPos < schools.size()) {
                request.schoolId = schools.get(schoolPos).school_id;
            }
        }

        // On success the activity closes. On a server refusal or a transport error it stays open,
        // and the error path shows the throwable's message.
        ApiClient.getApiService().saveFilter(request).enqueue(new Callback<ApiClient.FilterResponse>() {
            @Override
            public void onResponse(Call<ApiClient.FilterResponse> call, Response<ApiClient.FilterResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(FilterActivity.this, "Filter saved successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FilterActivity.this, "Failed to save filter", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiClient.FilterResponse> call, Throwable t) {
                Toast.makeText(FilterActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only userId is sent, so the count reflects what the server holds for this user, not the
     * unsaved choices on screen. A non-success response leaves tvUserCount as it was.
     */
    private void previewUsers() {
        ApiClient.getApiService().getFilteredUsers(userId).enqueue(new Callback<ApiClient.FilteredUsersResponse>() {
            @Override
            public void onResponse(Call<ApiClient.FilteredUsersResponse> call, Response<ApiClient.FilteredUsersResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    tvUserCount.setText("This filter will reach " + response.body().count + " users");
                    tvUserCount.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ApiClient.FilteredUsersResponse> call, Throwable t) {
                Toast.makeText(FilterActivity.this, "Failed to preview", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Restores only the filter type as a radio selection. The saved location values are not put
     * back into the spinners. A missing or unknown type falls back to rbAll, and failures are
     * silent.
     */
    private void loadCurrentFilter() {
        ApiClient.getApiService().getFilter(userId).enqueue(new Callback<ApiClient.GetFilterResponse>() {
            @Override
            public void onResponse(Call<ApiClient.GetFilterResponse> call, Response<ApiClient.GetFilterResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().filter != null) {
                    ApiClient.FilterData filter = response.body().filter;
                    int checkedId = R.id.rbAll;
                    if ("country".equals(filter.filterType)) checkedId = R.id.rbCountry;
                    else if ("state".equals(filter.filterType)) checkedId = R.id.rbState;
                    else if ("district".equals(filter.filterType)) checkedId = R.id.rbDistrict;
                    else if ("sub_district".equals(filter.filterType)) checkedId = R.id.rbSubDistrict;
                    else if ("school".equals(filter.filterType)) checkedId = R.id.rbSchool;
                    // check fires the group listener, which shows the matching spinners and starts
                    // loading states for the restored level.
                    rgFilterType.check(checkedId);
                }
            }

            @Override
            public void onFailure(Call<ApiClient.GetFilterResponse> call, Throwable t) {
                // Ignore error
            }
        });
    }
}
