/*
 * Gives subclasses a navigation drawer and a profile icon in the options menu. A subclass calls
 * setupDrawer with its toolbar to build the drawer. Each drawer item, when clicked, posts a
 * delayed switch to another activity through navigateTo and then finishes this one. The "My
 * Profile" item is added only when the stored login flag is set at build time.
 * onPrepareOptionsMenu keeps the menu so that onResume can refresh the profile icon: a
 * circle-cropped remote picture for a stored session, a white user glyph otherwise.
 */
package id.go.briretec.klc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velderen.ganteng.Velderen;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

/**
 * Abstract, so only subclasses run; they supply the layout and the toolbar that setupDrawer needs.
 */
public abstract class BaseDrawerActivity extends AppCompatActivity {

    /**
     * Stays null until setupDrawer runs, which is why setItemSelected and the final deselect step
     * check it first.
     */
    private com.mikepenz.materialdrawer.Drawer drawer;
    /**
     * The last menu handed to onPrepareOptionsMenu. Before the framework first prepares the menu
     * this is null, and onResume then passes null on.
     */
    private Menu optionsMenu;

    /**
     * Starts the target activity with the helper's fade-in transition. It passes both the caller's
     * context and this activity, the one being left.
     */
    private final void navigateTo(Context context, Class<?> activity) {
        Velderen.Helper.INSTANCE.startActivityWithFadeIn(context, BaseDrawerActivity.this, activity);
    }

    /**
     * Sets the profile action's icon from the saved user preferences. With a null menu nothing
     * happens at all, which covers the call from onResume before any menu exists.
     */
    private final void updateProfileIcon(Menu menu) {
        // Built before the menu check so the logged-out branch can use it: a white glyph on an 18
        // dp square.
        com.mikepenz.iconics.IconicsDrawable userGlyph = new com.mikepenz.iconics.IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_user).color(Color.WHITE).sizeDp(18);

        if (menu != null) {
            // Final so the Glide callback can capture it. findItem returns null when the menu has
            // no such item, hence the null checks in both branches.
            final MenuItem profileItem = menu.findItem(R.id.action_profile);

            Velderen.Prefs.UserWplms userPref = Velderen.Prefs.INSTANCE.getUser(BaseDrawerActivity.this);

            // Of the stored user's fields, only three are used: the session flag, the name written
            // to the debug log, and the picture address passed to Glide.
            boolean hasSession = userPref.component1();
            userPref.component2();
            userPref.component3();
            String username = userPref.component4();
            String pictureUrl = userPref.component5();

            Velderen.Log.INSTANCE.d("usernya: " + username);

            // In this branch the icon changes only when Glide delivers a bitmap. A failed or empty
            // load leaves whatever icon the item already had.
            if (hasSession){
                // The target fixes the size at 100 by 100 pixels and the request applies a circle
                // crop. A 400 by 300 photo therefore arrives as a 100 by 100 bitmap with a round
                // mask.
                Glide.with(this)
                        .asBitmap()
                        .load(pictureUrl)
                        .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                        .into(
                            new SimpleTarget<Bitmap>(100, 100){
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // A null bitmap from Glide throws an IllegalArgumentException
                                    // here instead of reaching the menu.
                                    kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(resource, "resource");

                                    // Wrapping the bitmap with this activity's resources lets the
                                    // drawable be scaled for the screen density.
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
                    profileItem.setIcon(userGlyph);
                }
            }
        }
    }

    /**
     * Static bridge that lets the anonymous drawer callbacks reach the private navigateTo of the
     * given activity.
     */
    public static final void navigateFrom(BaseDrawerActivity activity, Context context, Class targetActivity) {
        activity.navigateTo(context, targetActivity);
    }

    /**
     * Highlights or clears the drawer entry whose identifier matches. It does nothing before
     * setupDrawer, and a null flag throws when unboxed.
     */
    protected final void setItemSelected(int identifier, Boolean selected) {
        if (drawer != null) {
            drawer.setSelection(identifier, selected.booleanValue());
        }
    }

    /**
     * Builds the drawer and stores it, replacing any earlier one if called again. A null toolbar
     * throws at once, before anything is built.
     */
    protected final void setupDrawer(final Toolbar mToolbar) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(mToolbar, "mToolbar");

        // The builder takes this activity and a configuration block. Each nested Function1 acts as
        // a receiver lambda: it casts its argument, configures it and returns Unit.
        drawer = co.zsmb.materialdrawerkt.builders.DrawerBuilderKtKt.drawer(
                BaseDrawerActivity.this,
                new kotlin.jvm.functions.Function1() {
                    @Override
                    public Object invoke(Object o) {
                        configureDrawer((co.zsmb.materialdrawerkt.builders.DrawerBuilderKt) o);
                        return kotlin.Unit.INSTANCE;
                    }

                    public final void configureDrawer(co.zsmb.materialdrawerkt.builders.DrawerBuilderKt receiver) {
                        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(receiver, "$receiver");

                        // Attaches the drawer to the subclass's toolbar.
                        receiver.setToolbar(mToolbar);
                        co.zsmb.materialdrawerkt.builders.Builder builder = receiver;

                        // Items appear in call order: Home, Knowledge Center, Courses, then My
                        // Profile when logged in. Each is given a null second argument.
                        co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKtKt.primaryItem(builder, "Home", null, new kotlin.jvm.functions.Function1() {
                            @Override
                            public Object invoke(Object o) {
                                configureHomeItem((co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt) o);
                                return kotlin.Unit.INSTANCE;
                            }

                            public final void configureHomeItem(co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt receiver) {
                                kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(receiver, "$receiver");

                                // The identifier is a resource id, so a subclass can pass the same
                                // value to setItemSelected to highlight this entry.
                                receiver.setIdentifier(R.id.drawer_home_identifier);
                                receiver.onClick(
                                        new kotlin.jvm.functions.Function1() {
                                            @Override
                                            public Object invoke(Object o) {
                                                return onHomeClick((View) o);
                                            }

                                            public final boolean onHomeClick(View view) {
                                                // The switch is posted 250 ms later on this thread's
                                                // looper, so the click handler returns first. The
                                                // runnable opens the target and finishes this
                                                // activity so it does not stay on the back stack.
                                                new Handler().postDelayed(
                                                        new Runnable(){
                                                            @Override
                                                            public final void run() {
                                                                BaseDrawerActivity.navigateFrom(
                                                                        BaseDrawerActivity.this, mToolbar.getContext(),
                                                                        MainActivity.class
                                                                        );
                                                                BaseDrawerActivity.this.finish();
                                                            }
                                                        }, 250);
                                                // False is the click result returned to the drawer
                                                // library; the navigation itself happens only in the
                                                // posted runnable.
                                                return false;
                                            }
                                        });
                            }
                        });
                        // Same pattern as Home, with its own identifier and the posts screen as
                        // the target.
                        co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKtKt.primaryItem(builder, "Knowledge Center", null, new kotlin.jvm.functions.Function1() {
                            @Override
                            public Object invoke(Object o) {
                                configurePostsItem((co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt) o);
                                return kotlin.Unit.INSTANCE;
                            }

                            public final void configurePostsItem(co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt receiver) {
                                kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                                receiver.setIdentifier(R.id.drawer_posts_identifier);
                                receiver.onClick(
                                        new kotlin.jvm.functions.Function1() {
                                            @Override
                                            public Object invoke(Object o) {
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
                        });
                        // Same pattern again, opening the courses screen.
                        co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKtKt.primaryItem(builder, "Courses", null, new kotlin.jvm.functions.Function1() {
                            @Override
                            public Object invoke(Object o) {
                                configureCoursesItem((co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt) o);
                                return kotlin.Unit.INSTANCE;
                            }

                            public final void configureCoursesItem(co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt receiver) {
                                kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                                receiver.setIdentifier(R.id.drawer_courses_identifier);
                                receiver.onClick(
                                        new kotlin.jvm.functions.Function1() {
                                            @Override
                                            public Object invoke(Object o) {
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
                        });
                        // Checked once while the drawer is built. Logging in or out later neither
                        // adds nor removes this item until setupDrawer runs again.
                        if (BaseDrawerActivity.this.isLoggedIn()) {
                            co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKtKt.primaryItem(builder, "My Profile", null, new kotlin.jvm.functions.Function1() {
                                @Override
                                public Object invoke(Object o) {
                                    configureProfileItem((co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt) o);
                                    return kotlin.Unit.INSTANCE;
                                }

                                public final void configureProfileItem(co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt receiver) {
                                    kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                                    receiver.setIdentifier(R.id.drawer_myprofile_identifier);
                                    receiver.onClick(
                                            new kotlin.jvm.functions.Function1() {
                                                @Override
                                                public Object invoke(Object o) {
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
                            });
                        }
                    }
                });
        // Clears any selection left by the builder, so no entry is highlighted until a subclass
        // calls setItemSelected.
        if (drawer != null)
            drawer.deselect();
    }

    /**
     * Reads the stored login flag anew on each call instead of caching it.
     */
    public final boolean isLoggedIn() {
        return Velderen.Prefs.INSTANCE.isWplmsLogin((Context) this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout inflater factory must be registered before super.onCreate, because an
        // inflater accepts a factory only once.
        android.support.v4.view.LayoutInflaterCompat.setFactory2(getLayoutInflater(), new com.mikepenz.iconics.context.IconicsLayoutInflater2(getDelegate()));
        super.onCreate(savedInstanceState);
    }

    /**
     * The framework calls this before showing the menu, and onResume calls it again. Saving the
     * menu lets the icon be redone after returning from another screen, for example once the
     * stored user has changed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        updateProfileIcon(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refreshes the profile icon on every return to this activity. Until the menu has been
     * prepared once, the saved menu is null and updateProfileIcon leaves everything unchanged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onPrepareOptionsMenu(optionsMenu);
    }
}
