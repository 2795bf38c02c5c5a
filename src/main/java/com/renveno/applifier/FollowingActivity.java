/*
 * Shows the accounts the stored user follows as plain text rows. onCreate attaches an empty
 * adapter, loadFollowing fetches the list with the userId from ApplifierPrefs, and updateList
 * rewrites the adapter from the result.
 */
package com.renveno.applifier;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FollowingActivity extends AppCompatActivity {

    private ListView lvFollowing;
    private ArrayAdapter<String> adapter; // Simple display
    /**
     * Replaced wholesale by the server's list on a successful response. updateList reads from it.
     */
    private List<User> followingList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_following);

        lvFollowing = findViewById(R.id.lvFollowing);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lvFollowing.setAdapter(adapter);

        loadFollowing();
    }

    private void loadFollowing() {
        SharedPreferences prefs = getSharedPreferences("ApplifierPrefs", MODE_PRIVATE);
        String userId = prefs.getString("userId", "");

        ApiClient.getApiService().getFollowing(userId).enqueue(new Callback<ApiClient.FollowingResponse>() {
            @Override
            public void onResponse(Call<ApiClient.FollowingResponse> call, Response<ApiClient.FollowingResponse> response) {
                // A non-success response leaves the list empty and shows no message. Only a
                // transport failure shows a toast.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    followingList = response.body().following;
                    updateList();
                }
            }

            @Override
            public void onFailure(Call<ApiClient.FollowingResponse> call, Throwable t) {
                Toast.makeText(FollowingActivity.this, "Error loading following list", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void updateList() {
        adapter.clear();
        for (User u : followingList) {
            adapter.add(u.getName() + " (@" + u.getApplifierId() + ")");
        }
        adapter.notifyDataSetChanged();
    }
}
