package com.zallelin.laundrytracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts one screen at a time in its container, starting with the dashboard.
 */
public class MainActivity extends AppCompatActivity {
    private static MainActivity instance;
    private BaseFragment currentFragment;
    private ThemeHelper.ThemeColor appliedTheme;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate, as in Settings.
        appliedTheme = ThemeHelper.getCurrentTheme(this);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

        // A recreated activity gets its screen back from the fragment manager.
        if (savedInstanceState == null) {
            showFragment(new DhobiMenuFragment());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ThemeHelper.getCurrentTheme(this) != appliedTheme) {
            AppUtils.Logger.warn("Theme changed to : " + ThemeHelper.getCurrentTheme(this));
            recreate();
        }
    }

    public void showFragment(BaseFragment fragment) {
        AppUtils.Logger.debug("Fragment = " + fragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void setCurrentFragment(BaseFragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // A screen with data handles Back itself, by prompting or by moving to another screen.
        if (currentFragment == null || !currentFragment.hasData()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
