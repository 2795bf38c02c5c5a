package com.renveno.applifier;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ApiClient {
    private static ApiService apiService;

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(Global.BASE_URL + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }

    public interface ApiService {
        @POST("register")
        Call<AuthResponse> register(@Body AuthRequest request);

        @POST("login")
        Call<AuthResponse> login(@Body AuthRequest request);

        @GET("locations")
        Call<LocationsResponse> getLocations(@Query("type") String type, @Query("country") String country,
                                             @Query("state") String state, @Query("district") String district,
                                             @Query("sub_district") String subDistrict);

        @POST("filter")
        Call<FilterResponse> saveFilter(@Body FilterRequest request);

        @GET("filter")
        Call<GetFilterResponse> getFilter(@Query("user_id") String userId);

        @GET("filtered_users")
        Call<FilteredUsersResponse> getFilteredUsers(@Query("user_id") String userId);

        @GET("following")
        Call<FollowingResponse> getFollowing(@Query("user_id") String userId);
    }

    /** Sign up sends all three fields, log in leaves the name null. */
    public static class AuthRequest {
        String name;
        String phoneNumber;
        String password;

        public AuthRequest(String name, String phoneNumber, String password) {
            this.name = name;
            this.phoneNumber = phoneNumber;
            this.password = password;
        }
    }

    public static class AuthResponse {
        public boolean success;
        public String message;
        public User user;
    }

    public static class LocationItem {
        public String state;
        public String district;
        public String sub_district;
        public String school_name;
        public String school_id;
    }

    public static class LocationsResponse {
        public boolean success;
        public List<LocationItem> data;
    }

    public static class FilterRequest {
        public String userId;
        public String filterType;
        public String country;
        public String state;
        public String district;
        public String subDistrict;
        public String schoolId;

        public FilterRequest(String userId, String filterType) {
            this.userId = userId;
            this.filterType = filterType;
        }
    }

    public static class FilterResponse {
        public boolean success;
    }

    public static class FilterData {
        public String filterType;
    }

    public static class GetFilterResponse {
        public boolean success;
        public FilterData filter;
    }

    public static class FilteredUsersResponse {
        public boolean success;
        public int count;
    }

    public static class FollowingResponse {
        public boolean success;
        public List<User> following;
    }
}
