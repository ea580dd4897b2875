package id.go.briretec.klc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.j;
import android.support.v7.app.e;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velderen.ganteng.Velderen;
import com.bumptech.glide.e_2;
import com.bumptech.glide.f.a.f;
import com.bumptech.glide.f.a.h;
import com.bumptech.glide.f.b.d;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

/**
 * Base for screens that share the navigation drawer and the toolbar profile icon. Subclasses call
 * setupDrawer with their toolbar. The options menu is prepared again on every resume, so the icon
 * follows the stored login state.
 */
public abstract class BaseDrawerActivity extends e {

    private com.mikepenz.materialdrawer.c_2 drawer;
    /**
     * Holds the menu from the last onPrepareOptionsMenu so onResume can refresh the icon. It is
     * null until the menu has first been prepared.
     */
    private Menu optionsMenu;

    /**
     * Starts the target activity with a fade-in, passing this activity as the one being left.
     */
    private final void navigateTo(Context context, Class<?> activity) {
        Velderen.Helper.INSTANCE.startActivityWithFadeIn(context, (e) BaseDrawerActivity.this, activity);
    }

    /**
     * Shows the stored user's picture when a session exists, otherwise a FontAwesome user glyph. A
     * null menu is ignored, which covers onResume running before any menu was prepared.
     */
    private final void updateProfileIcon(Menu menu) {
        com.mikepenz.iconics.b_2 drawerIcon = new com.mikepenz.iconics.b_2(this)
                .a((com.mikepenz.iconics.c.a_2) FontAwesome.a_2.faw_user).a(-1).g(18);

        if (menu != null) {
            final MenuItem profileItem = menu.findItem(R.id_2.action_profile);

            Velderen.Prefs.UserWplms userPref = Velderen.Prefs.INSTANCE.getUser(BaseDrawerActivity.this);

            // Only the session flag, the name and the picture URL are used; the second and third
            // fields are read and dropped.
            boolean hasSession = userPref.component1();
            userPref.component2();
            userPref.component3();
            String username = userPref.component4();
            String pictureUrl = userPref.component5();

            Velderen.Log.INSTANCE.d("usernya: " + username);

            // The picture arrives through the callback below after this method has returned, so
            // the icon changes later, not on this pass.
            if (hasSession){
                e_2.a((j) this)
                        .f()
                        .a(pictureUrl)
                        .a(com.bumptech.glide.f.e.a())
                        .a(
                            (h) new f<Bitmap>(100, 100){
                                @Override
                                public void a(Bitmap resource, d<? super Bitmap> transition) {
                                    a.c.b.f.b(resource, "resource");

                                    // A subclass's menu may lack the profile action, so both
                                    // branches check for it.
                                    if (profileItem != null)
                                        profileItem.setIcon(
                                                (Drawable)
                                                        new BitmapDrawable(
                                                                BaseDrawerActivity.this.getResources(), resource)
                                        );
                                }
                            }
                        );
            }else{
                if (profileItem != null) {
                    profileItem.setIcon((Drawable) drawerIcon);
                }
            }
        }
    }

    /**
     * Static bridge that lets the delayed runnables in the drawer listeners reach the private
     * navigateTo.
     */
    public static final void navigateFrom(BaseDrawerActivity activity, Context context, Class targetActivity) {
        activity.navigateTo(context, targetActivity);
    }

    /**
     * Passes the identifier and flag to the drawer. This does nothing before setupDrawer has run.
     * selected must not be null because it is unboxed.
     */
    protected final void setItemSelected(long idl, Boolean selected) {
        if (drawer != null) {
            drawer.a(idl, selected.booleanValue());
        }
    }

    /**
     * Builds the drawer on the given toolbar with Home, Knowledge Center and Courses, and adds My
     * Profile only for a logged-in user. Login state is read once here and is not checked again
     * until setupDrawer runs again.
     */
    protected final void setupDrawer(final Toolbar mToolbar) {
        a.c.b.f.b(mToolbar, "mToolbar");

        drawer = co.zsmb.materialdrawerkt.a.c_2.a(
                (e) BaseDrawerActivity.this,
                new a.c.a.a_2() {
                    @Override
                    public Object a(Object o) {
                        configureDrawer((co.zsmb.materialdrawerkt.a.b_2) o);
                        return a.e_2.a;
                    }

                    public final void configureDrawer(co.zsmb.materialdrawerkt.a.b_2 receiver) {
                        a.c.b.f.b(receiver, "$receiver");

                        receiver.a(mToolbar);
                        co.zsmb.materialdrawerkt.a.a_2 builder = (co.zsmb.materialdrawerkt.a.a_2) receiver;

                        co.zsmb.materialdrawerkt.b.a.c_2.a(builder, "Home", null, new a.c.a.a_2() {
                            @Override
                            public Object a(Object o) {
                                configureHomeItem((co.zsmb.materialdrawerkt.b.a.b_2) o);
                                return a.e_2.a;
                            }

                            public final void configureHomeItem(co.zsmb.materialdrawerkt.b.a.b_2 receiver) {
                                a.c.b.f.b(receiver, "$receiver");

                                receiver.a(R.id_2.drawer_home_identifier);
                                receiver.a(
                                        new a.c.a.a_2() {
                                            @Override
                                            public Object a(Object o) {
                                                return onHomeClick((View) o);
                                            }

                                            public final boolean onHomeClick(View view) {
                                                // Navigation is deferred 250 ms on the current
                                                // thread's looper. The next screen starts and this
                                                // one finishes only after that delay.
                                                new Handler().postDelayed(
                                                        new Runnable(){
                                                            @Override
                                                            public final void run() {
                                                                BaseDrawerActivity.navigateFrom(
                                                                        BaseDrawerActivity.this, mToolbar.getContext(),
                                                                        MainActivity.class
                                                                        );
                                                                // Finishing here means Back from the new screen does
                                                                // not return to this one, so drawer screens do not
                                                                // pile up.
                                                                BaseDrawerActivity.this.finish();
                                                            }
                                                        }, 250);
                                                // Returning false does not consume the click, so the
                                                // drawer keeps its default handling.
                                                return false;
                                            }
                                        });
                            }
                        }, 2, null);
                        co.zsmb.materialdrawerkt.b.a.c_2.a(builder, "Knowledge Center", null, new a.c.a.a_2() {
                            @Override
                            public Object a(Object o) {
                                configurePostsItem((co.zsmb.materialdrawerkt.b.a.b_2) o);
                                return a.e_2.a;
                            }

                            public final void configurePostsItem(co.zsmb.materialdrawerkt.b.a.b_2 receiver) {
                                a.c.b.f.b(receiver, "$receiver");
                                receiver.a(R.id_2.drawer_posts_identifier);
                                receiver.a(
                                        new a.c.a.a_2() {
                                            @Override
                                            public Object a(Object o) {
                                                return onPostsClick((View) o);
                                            }

                                            public final boolean onPostsClick(View view) {
                                                new Handler().postDelayed(
                                                        new Runnable(){
                                                            @Override
                                                            public final void run() {
                                                                BaseDrawerActivity.navigateFrom(
                                                                        BaseDrawerActivity.this, mToolbar.getContext(),
                                                                        PostsActivity.class
                                                                );
                                                                BaseDrawerActivity.this.finish();
                                                            }
                                                        }, 250);
                                                return false;
                                            }
                                        });
                            }
                        }, 2, null);
                        co.zsmb.materialdrawerkt.b.a.c_2.a(builder, "Courses", null, new a.c.a.a_2() {
                            @Override
                            public Object a(Object o) {
                                configureCoursesItem((co.zsmb.materialdrawerkt.b.a.b_2) o);
                                return a.e_2.a;
                            }

                            public final void configureCoursesItem(co.zsmb.materialdrawerkt.b.a.b_2 receiver) {
                                a.c.b.f.b(receiver, "$receiver");
                                receiver.a(R.id_2.drawer_courses_identifier);
                                receiver.a(
                                        new a.c.a.a_2() {
                                            @Override
                                            public Object a(Object o) {
                                                return onCoursesClick((View) o);
                                            }

                                            public final boolean onCoursesClick(View view) {
                                                new Handler().postDelayed(
                                                        new Runnable(){
                                                            @Override
                                                            public final void run() {
                                                                BaseDrawerActivity.navigateFrom(
                                                                        BaseDrawerActivity.this, mToolbar.getContext(),
                                                                        CoursesActivity.class
                                                                );
                                                                BaseDrawerActivity.this.finish();
                                                            }
                                                        }, 250);
                                                return false;
                                            }
                                        });
                            }
                        }, 2, null);
                        // Decided at setup time. A later login or logout does not add or remove
                        // this entry by itself.
                        if (BaseDrawerActivity.this.isLoggedIn()) {
                            co.zsmb.materialdrawerkt.b.a.c_2.a(builder, "My Profile", null, new a.c.a.a_2() {
                                @Override
                                public Object a(Object o) {
                                    configureProfileItem((co.zsmb.materialdrawerkt.b.a.b_2) o);
                                    return a.e_2.a;
                                }

                                public final void configureProfileItem(co.zsmb.materialdrawerkt.b.a.b_2 receiver) {
                                    a.c.b.f.b(receiver, "$receiver");
                                    receiver.a(R.id_2.drawer_myprofile_identifier);
                                    receiver.a(
                                            new a.c.a.a_2() {
                                                @Override
                                                public Object a(Object o) {
                                                    return onProfileClick((View) o);
                                                }

                                                public final boolean onProfileClick(View view) {
                                                    new Handler().postDelayed(new Runnable(){

                                                        @Override
                                                        public final void run() {
                                                            BaseDrawerActivity.navigateFrom(BaseDrawerActivity.this, mToolbar.getContext(), MyActivity.class);
                                                            BaseDrawerActivity.this.finish();
                                                        }
                                                    }, 250);

                                                    return false;
                                                }
                                            });
                                }
                            }, 2, (Object) null);
                        }
                    }
                });
        if (drawer != null)
            drawer.f();
    }

    /**
     * Reads the login flag from stored preferences on every call.
     */
    public final boolean isLoggedIn() {
        return Velderen.Prefs.INSTANCE.isWplmsLogin((Context) this);
    }

    @Override
    public void onCreate(Bundle oldBundle, PersistableBundle outState) {
        // The layout inflater factory must be registered before super.onCreate, because an
        // inflater accepts a factory only once. This two-argument onCreate is called by the
        // platform only for activities with a persistable mode.
        android.support.v4.view.f.b(getLayoutInflater(), (LayoutInflater.Factory2) new com.mikepenz.iconics.a.d(l()));
        super.onCreate(oldBundle, outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Remembered so onResume can run this again when returning from another screen.
        optionsMenu = menu;
        updateProfileIcon(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the profile icon on resume. optionsMenu may still be null here, and
        // updateProfileIcon ignores a null menu.
        onPrepareOptionsMenu(optionsMenu);
    }
}
