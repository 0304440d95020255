/*
 * Builds every screen inside one shell layout. onCreate inflates the shell and lets the subclass
 * add its own views through the overridden setContentView. It then sets up the toolbar, the drawer
 * and the up arrow from the subclass's answers to the abstract questions. The drawer lists the
 * screens named by getParentClassNamesArray and starts the chosen one by class name under the app
 * package. onOptionsItemSelected offers a menu item to the drawer toggle first, then closes detail
 * screens on home, and onPostCreate hands the toolbar colours to the onToolbarSwatchReady hook.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The shell of every screen: the toolbar, the navigation drawer of the top screens and the up
 * arrow of the detail screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shell must be in place before the subclass adds content, because the layout-id
        // setContentView inflates into content_frame, which only the shell contains.
        super.setContentView(R.layout.andromo_shell);
        setContentView();

        // Kept in a field because the drawer's click listener closes it later.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A hidden toolbar is never made the action bar, and no drawer toggle is built for it
        // below.
        if (!isToolbarEnabled()) {
            toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(toolbar);
        }

        if (isParentReachable()) {
            final String[] classNames = getParentClassNamesArray();
            // Titles come from AppThemeHelper.getParentTitle by index, and that method reads
            // activity_000_classes. A label therefore matches the class that is started only while
            // getParentClassNamesArray returns that same array in the same order.
            String[] titles = new String[classNames.length];
            for (int i = 0; i < classNames.length; ++i) {
                titles[i] = AppThemeHelper.getParentTitle(this, i);
            }
            ListView drawerList = (ListView) findViewById(R.id.drawer_list);
            drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    drawerLayout.closeDrawers();
                    Intent intent = new Intent();
                    // A listed name such as Main starts the class named by the package followed by
                    // ".Main".
                    intent.setClassName(AndromoActivity.this, getPackageName() + "." + classNames[position]);
                    startActivity(intent);
                }
            });
            if (isToolbarEnabled()) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
                // syncState makes the toggle's icon match the drawer's current open or closed
                // state.
                drawerToggle.syncState();
            }
        } else {
            // With no parent screens the drawer is locked shut, so a swipe cannot open an empty
            // list.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // The up arrow appears only on detail screens, and a press on it comes back to
        // onOptionsItemSelected as android.R.id.home.
        if (isDetailActivity() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The toolbar's colours are handed on once the screen has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so the subclass's views already exist when the hook
        // fires; AppInfo.getColor gives -1 when the theme has no primary colour.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(AppInfo.getColor(this), ThemeUtils.getTitleColor(
                    ThemeUtils.obtainTheme(this, ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme))));
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Subclass layouts go into content_frame instead of replacing the window, so the shell's
        // toolbar and drawer stay; attachToRoot true adds the views at once.
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    /** Called with the toolbar colour and its title colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first claim so that home opens the drawer on top screens;
        // drawerToggle is null when there are no parents or no toolbar.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // On detail screens, home finishes the activity and returns to whichever screen started
        // it.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    static class ParentChecker {
        /** True when the activity's class is one of the screens it lists as parents. */
        boolean isReachable(Activity activity, String navigationStyle) {
            // Any other activity type has no list of parent screens to compare against.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // The full class name is compared with the package plus "." plus each listed name, so
            // only an exact match counts.
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (activity.getClass().getName().equals(packagePrefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
