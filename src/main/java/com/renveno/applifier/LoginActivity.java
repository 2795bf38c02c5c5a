package com.renveno.applifier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText etName, etPhoneNumber, etPassword;
    private Button btnLogin, btnRegister;
    private TextView tvToggleMode;
    private boolean isLoginMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
        setupListeners();
        updateMode();
    }

    private void initViews() {
        etName = findViewById(R.id.etName);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnRegister = findViewById(R.id.btnRegister);
        tvToggleMode = findViewById(R.id.tvToggleMode);
    }

    private void setupListeners() {
        btnLogin.setOnClickListener(v -> submit(null));
        btnRegister.setOnClickListener(v -> submit(etName.getText().toString().trim()));
        tvToggleMode.setOnClickListener(v -> {
            isLoginMode = !isLoginMode;
            updateMode();
        });
    }

    private void updateMode() {
        etName.setVisibility(isLoginMode ? View.GONE : View.VISIBLE);
        btnRegister.setVisibility(isLoginMode ? View.GONE : View.VISIBLE);
        btnLogin.setVisibility(isLoginMode ? View.VISIBLE : View.GONE);
        tvToggleMode.setText(isLoginMode ? R.string.toggle_register : R.string.toggle_login);
    }

    /** A null name logs in, any other signs up. */
    private void submit(String name) {
        String phoneNumber = etPhoneNumber.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (phoneNumber.isEmpty() || password.isEmpty() || (name != null && name.isEmpty())) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        ApiClient.AuthRequest request = new ApiClient.AuthRequest(name, phoneNumber, password);
        Call<ApiClient.AuthResponse> call = name == null
                ? ApiClient.getApiService().login(request)
                : ApiClient.getApiService().register(request);
        call.enqueue(new Callback<ApiClient.AuthResponse>() {
            @Override
            public void onResponse(Call<ApiClient.AuthResponse> call, Response<ApiClient.AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    saveUser(response.body().user);
                } else {
                    String message = response.body() != null ? response.body().message : "Request failed";
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiClient.AuthResponse> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveUser(User user) {
        getSharedPreferences("ApplifierPrefs", MODE_PRIVATE).edit()
                .putString("userId", user.getUserId())
                .putString("name", user.getName())
                .putString("applifierId", user.getApplifierId())
                .apply();
        Global.CURRENT_USERID = user.getUserId();
        Global.CURRENT_USERNAME = user.getName();

        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }
}
