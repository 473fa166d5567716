/*
 * Builds the manual robot control screen: it inflates the panel, loads its background through
 * Picasso, wires the menu, tab, privacy and banner views, and hosts a robot-management toggle as a
 * child fragment. Each onStart asks which robots are connected and applies one of two tab-state
 * tables. Each selected tab swaps its control fragment into the left or right container through
 * the child fragment manager. Clicking an unselected tab flips the on/off image pair and swaps the
 * fragment on that side. onCreateView must run before onStart, because the tab arrays that
 * setViewsForDashOrDot indexes are filled in initialize.
 */
package com.w2.apps.go.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.apps.go.MainScreenActivity;
import com.w2.apps.go.R;
import com.w2.apps.go.views.banner.BigBannerFrameLayout;
import com.w2.apps.go.views.banner.MiniBannerFrameLayout;
import com.w2.libraries.chrome.events.PrivacyDialogShow;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.utils.BackgroundViewHolder;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;
import com.w2.logging.LoggingHelper;

import java.util.List;

/**
 * This fragment is the driver panel that contains all the different driving controls
 * the user can use to manually control the robot
 *
 */
public class ControlFragment extends Fragment
{
    private static final String LOG_TAG = "ControlFragment";
    /**
     * Related to showing banner for the first time.
     */
    private static final String KEY_FIRST_TIME_BANNER_SHOW = "key_first_time_banner_show";

    // Related to TABS
    public enum TabState
    {
        /**
         * DISABLED shows the off image at half alpha and not clickable, ENABLED_SELECTED shows the
         * on image, and ENABLED_UNSELECTED shows the off image clickable at full alpha.
         */
        DISABLED, ENABLED_UNSELECTED, ENABLED_SELECTED
    }

    /**
     * Rows of {view id, drawable id} handed to WWUtil.applyImages in onCreateView; each row pairs
     * a tab or menu image view with its drawable.
     */
    private static int[][] imgIdTpls =
            {
                    { R.id.menu_icon, R.drawable.rc_overall_menu_hamburger },
                    { R.id.drive_tab_on, R.drawable.rc_drive_tab },
                    { R.id.drive_tab_off, R.drawable.rc_drive_tab_unselected },
                    { R.id.eye_tab_on, R.drawable.rc_eye_tab },
                    { R.id.eye_tab_off, R.drawable.rc_eye_tab_unselected },
                    { R.id.light_tab_on, R.drawable.rc_light_tab },
                    { R.id.light_tab_off, R.drawable.rc_light_tab_unselected },
                    { R.id.sound_tab_on, R.drawable.rc_sound_tab },
                    { R.id.sound_tab_off, R.drawable.rc_sound_tab_unselected },
                    { R.id.head_tab_on, R.drawable.rc_head_tab },
                    { R.id.head_tab_off, R.drawable.rc_head_tab_unselected } };

    /**
     * newInstance stores the section number under this key; onStart adds the banner flag to the
     * same arguments bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private View mRootView;
    private FrameLayout mLeftFrame;
    private FrameLayout mRightFrame;
    private ImageView mEyeTabOff;
    private ImageView mEyeTabOn;
    private ImageView mDriveTabOn;
    private ImageView mDriveTabOff;
    private ImageView mSoundsTabOn;
    private ImageView mSoundsTabOff;
    private ImageView mLightsTabOn;
    private ImageView mLightsTabOff;
    private ImageView mHeadTabOn;
    private ImageView mHeadTabOff;
    private Button mPrivacyButton;

    /**
     * Background Image in picasso
     */
    private BackgroundViewHolder<LinearLayout> backgroundHolder ;

    // Tab states in order: drive, eye, head, sounds, lights
    private static final TabState[] DOT_TAB_STATES =
            { TabState.DISABLED, TabState.ENABLED_SELECTED, TabState.DISABLED,TabState.ENABLED_SELECTED, TabState.ENABLED_UNSELECTED };
            
    /**
     * Same index order as DOT_TAB_STATES and the image arrays. Dash selects drive (left) and head
     * (right); Dot selects eye (left) and sounds (right), so each table selects exactly one tab
     * per container.
     */
    private static final TabState[] DASH_TAB_STATES =
            { TabState.ENABLED_SELECTED, TabState.ENABLED_UNSELECTED, TabState.ENABLED_SELECTED,TabState.ENABLED_UNSELECTED, TabState.ENABLED_UNSELECTED };

    /**
     * Parallel arrays indexed drive, eye, head, sounds, lights; index i must match the tab-state
     * tables and the cases in loadActiveFragment.
     */
    private ImageView[] mTabOnImageViews;
    private ImageView[] mTabOffImageViews;

    /**
     * Hosts must create the fragment this way, because onStart calls getArguments() without a null
     * check.
     */
    public static ControlFragment newInstance( int sectionNumber )
    {
        ControlFragment fragment = new ControlFragment();
        Bundle args = new Bundle();
        args.putInt( ARG_SECTION_NUMBER, sectionNumber );
        fragment.setArguments( args );
        return fragment;
    }

    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        LoggingHelper.d(LOG_TAG, "LifeCycle: onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate( R.layout.fragment_control, container, false);

       backgroundHolder = new BackgroundViewHolder<LinearLayout>(((LinearLayout)mRootView.findViewById( R.id.control_overall_background )));
        WWApplication.getPicasso().load(R.drawable.rc_overall_background).into(backgroundHolder);

        // Set Images
        WWUtil.applyImages( mRootView, imgIdTpls );
        // initialize must come first because the listener, menu and banner setup read the fields
        // it assigns; setupBannerView reads the margins of the eye and head tab views.
        initialize( mRootView );
        setUpNavigationMenuButton( mRootView );
        setupLeftFrameListeners( mRootView );
        setupRightFrameListeners( mRootView );
        setupBannerView(mRootView);
        showToggleControl();
        return mRootView;
    }

    /**
     * Walks from the last index down to 0, so with the Dash table head (2) loads into the right
     * container before drive (0) loads into the left. Every ENABLED_SELECTED entry triggers a
     * fragment load.
     */
    private void setUpTabStates( TabState[] tabStates )
    {
        for ( int i = tabStates.length - 1; i >= 0; i-- )
        {
            setGivenTabState( tabStates[i], mTabOnImageViews[i], mTabOffImageViews[i] );
            if ( tabStates[i] == TabState.ENABLED_SELECTED )
            {
                loadActiveFragment( i );
            }
        }
    }
    /**
     * Indices 0 and 1 fill the left container, and 2 to 4 fill the right one; any other index
     * loads nothing.
     */
    private void loadActiveFragment(int i)
    {
        switch ( i )
        {
            case 0:
                showWheelDriveControl();
                break;
            case 1:
                showEyeLightsControl();
                break;
            case 2:
                showHeadDriveControl();
                break;
            case 3:
                showSoundsControl();
                break;
            case 4:
                showLightsControl();
                break;

        }
    }
    /**
     * ENABLED_SELECTED does not reset the off image's alpha, so an off image left at 0.5 by
     * DISABLED keeps that alpha until ENABLED_UNSELECTED sets it back to 1.
     */
    private void setGivenTabState( TabState tabState, ImageView imageViewOn, ImageView imageViewOff )
    {
        switch ( tabState )
        {
            case DISABLED:
                imageViewOn.setVisibility( View.GONE );
                imageViewOff.setVisibility( View.VISIBLE );
                imageViewOff.setAlpha( 0.5f );
                imageViewOff.setClickable( false );
                break;
            case ENABLED_SELECTED:
                imageViewOn.setVisibility( View.VISIBLE );
                imageViewOff.setVisibility( View.GONE );
                imageViewOff.setClickable( false );
                break;

            case ENABLED_UNSELECTED:
                imageViewOn.setVisibility( View.GONE );
                imageViewOff.setVisibility( View.VISIBLE );
                imageViewOff.setClickable( true );
                imageViewOff.setAlpha( 1f );
                break;
            default:
                break;
        }

    }

    @Override public void onResume()
    {
        super.onResume();
        LoggingHelper.v(LOG_TAG, "onResume: isDot: %b", shouldShowDotUI());
    }

    @Override public void onStart()
    {
        super.onStart();
        LoggingHelper.v(LOG_TAG, "onStart: isDot: %b", shouldShowDotUI());
        // Runs on every start, so tab states and child fragments follow the robots connected at
        // that moment, e.g. a Dot connected while the screen was stopped.
        setViewsForDashOrDot();
        //setup banners
        
        if(!getArguments().containsKey(KEY_FIRST_TIME_BANNER_SHOW))
        {        
            // The flag lives in the arguments bundle, which is kept with the fragment's state, so
            // this event is logged once per fragment instance rather than once per start.
            WWFlurry.logEvent("app_referral_small_show");
            getArguments().putBoolean(KEY_FIRST_TIME_BANNER_SHOW, true);
        }
    }

    // Method to adjust views with respect to the state of robot connected
    public void setViewsForDashOrDot() 
    {

        // shouldShowDotUI is false with no robots connected, so the Dash table is the default.
        if ( !shouldShowDotUI() ) // DASH
        {
            setUpTabStates( DASH_TAB_STATES );
        }
        else
        // DOT
        {
            setUpTabStates( DOT_TAB_STATES );
        }

    }


    private void setUpNavigationMenuButton( View rootView )
    {
        ImageView menuIcon = (ImageView) rootView.findViewById( R.id.menu_icon );

        // Drawer is initialized/instantiated in an Activity
        // So the reference for the drawer layout should be from the activity!
        final DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById( R.id.drawer_layout );

        menuIcon.setOnClickListener( new View.OnClickListener()
        {
            @Override public void onClick( View v )
            {
                mDrawerLayout.openDrawer( Gravity.START );

            }
        } );
    }

    private void initialize( View rootView )
    {
        mLeftFrame = (FrameLayout) rootView.findViewById( R.id.leftpane_background );
        mRightFrame = (FrameLayout) rootView.findViewById( R.id.rightpane_background );

        mEyeTabOff = (ImageView) rootView.findViewById( R.id.eye_tab_off );
        mEyeTabOn = (ImageView) rootView.findViewById( R.id.eye_tab_on );

        mDriveTabOn = (ImageView) rootView.findViewById( R.id.drive_tab_on );
        mDriveTabOff = (ImageView) rootView.findViewById( R.id.drive_tab_off );

        // The on images get no click handlers; only the off images respond, through the listeners
        // set up after initialize.
        mEyeTabOn.setOnClickListener( null );
        mDriveTabOn.setOnClickListener( null );

        mSoundsTabOn = (ImageView) rootView.findViewById( R.id.sound_tab_on );
        mSoundsTabOff = (ImageView) rootView.findViewById( R.id.sound_tab_off );

        mLightsTabOn = (ImageView) rootView.findViewById( R.id.light_tab_on );
        mLightsTabOff = (ImageView) rootView.findViewById( R.id.light_tab_off );

        mHeadTabOn = (ImageView) rootView.findViewById( R.id.head_tab_on );
        mHeadTabOff = (ImageView) rootView.findViewById( R.id.head_tab_off );

        mSoundsTabOn.setOnClickListener( null );
        mLightsTabOn.setOnClickListener( null );
        mHeadTabOn.setOnClickListener( null );

        // Order drive, eye, head, sounds, lights; it must stay in step with DOT_TAB_STATES,
        // DASH_TAB_STATES and loadActiveFragment.
        mTabOnImageViews =
                new ImageView[] { mDriveTabOn, mEyeTabOn, mHeadTabOn, mSoundsTabOn, mLightsTabOn };
        mTabOffImageViews =
                new ImageView[] { mDriveTabOff, mEyeTabOff, mHeadTabOff, mSoundsTabOff,
                        mLightsTabOff };

        mPrivacyButton = (Button) rootView.findViewById(R.id.privacy_link);

        // Posting goes through the event bus, so this fragment needs no reference to whatever
        // shows the dialog.
        mPrivacyButton.setOnClickListener(privacyLinkOnClickListener);
    }

    private void showToggleControl()
    {
        // The child fragment manager ties the toggle's lifecycle to this fragment rather than to
        // the activity.
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace( R.id.toggle_container, new RobotManagementToggleFragment() ).commit();
    }

    private void showEyeLightsControl()
    {
        // The eye fragment leaves mLeftFrame's background as the last control set it.
        Fragment fragment = new EyeLightsControlFragment();
        switchToFragment( fragment, R.id.left_container );

    }

    private void showWheelDriveControl()
    {

        mLeftFrame.setBackgroundColor( getActivity().getResources().getColor(
                R.color.wheel_control_main_background ) );
        Fragment fragment = new WheelControlFragment();
        switchToFragment( fragment, R.id.left_container );
    }

    private void showHeadDriveControl()
    {
        mRightFrame.setBackgroundColor( getActivity().getResources().getColor(
                R.color.head_control_main_background ) );
        Fragment fragment = new HeadControlFragment();
        switchToFragment( fragment, R.id.right_container );
    }

    private void showSoundsControl()
    {
        final Activity activity = getActivity();
        mRightFrame.setBackgroundColor( activity.getResources().getColor(
                R.color.sounds_control_main_background ) );
        Fragment fragment = new SoundsControlFragment();
        switchToFragment( fragment, R.id.right_container );
    }
    private void showLightsControl()
    {
        // Casts the host to MainScreenActivity, so any other host activity throws
        // ClassCastException here.
        Fragment fragment = LightsControlFragment.newInstance( ( (MainScreenActivity) getActivity() ).getLightsBlinker() );
        switchToFragment( fragment, R.id.right_container );
        mRightFrame.setBackgroundColor( getActivity().getResources().getColor(
                R.color.lights_control_background ) );

    }

    /**
     * Callers always pass a newly built fragment, so the isAdded check passes and the container's
     * current fragment is replaced. commitAllowingStateLoss lets onStart and clicks commit even
     * after state is saved, but such a commit can be lost on restore.
     */
    private void switchToFragment( Fragment fragment, int parentId )
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        if ( !fragment.isAdded() )
        {
            fragmentManager.beginTransaction().replace( parentId, fragment ).commitAllowingStateLoss();
        }

    }

    @Override public void onAttach( Activity activity )
    {
        LoggingHelper.d(LOG_TAG, "LifeCycle: onAttach");
        super.onAttach( activity );
    }

    @Override public void onDestroy()
    {
        LoggingHelper.d(LOG_TAG, "LifeCycle: onDestroy");
        super.onDestroy();
        // Clears drawables from the whole inflated tree after the base class has finished its
        // teardown.
        WWUtil.unbindDrawables( mRootView );
    }

    @Override public void onDetach()
    {
        LoggingHelper.d(LOG_TAG, "LifeCycle: onDetach");
        super.onDetach();

    }

    private void setupLeftFrameListeners( View rootView )
    {
        // setting up onClick handlers

        mDriveTabOff.setOnClickListener( new View.OnClickListener()
        {

            @Override public void onClick( View v )
            {
                setWheelDriveControlUI();
            }
        } );

        mEyeTabOff.setOnClickListener( new View.OnClickListener()
        {

            @Override public void onClick( View v )
            {
                setEyeLightsControlUI();
            }
        } );
    }

    private void setupRightFrameListeners( View rootView )
    {
        mSoundsTabOff.setOnClickListener( new View.OnClickListener()
        {

            @Override public void onClick( View v )
            {
                setSoundsControlUI();
            }
        } );
        mLightsTabOff.setOnClickListener( new View.OnClickListener()
        {

            @Override public void onClick( View v )
            {
                setLightsControlUI();
            }
        } );
        mHeadTabOff.setOnClickListener( new View.OnClickListener()
        {

            @Override public void onClick( View v )
            {
                setHeadControlUI();
            }
        } );

    }

    /*
     * Setup banners
     */
    private BigBannerFrameLayout.IBigBannerDelegate bigBannerDelegate = new BigBannerFrameLayout.IBigBannerDelegate()
    {

        // Hides the big banner so the mini banner is again the only visible entry point.
        @Override
        public void onCloseButtonTap(BigBannerFrameLayout sender)
        {
            bigBannerFrameLayout.setVisibility(View.GONE);
            WWFlurry.logEvent("app_referral_big_close");
        }

        @Override
        public void openApplicationWithId(BigBannerFrameLayout sender,
                                          String appId)
        {
            //check if the app is installed, if it is, open it
            if(Helper.isAppInstalled( getActivity(), appId))
            {
                // Launches the installed app by its package id through the package manager's
                // launch intent.
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(appId); 
                startActivity(launchIntent);
            }
            else
            {
                // otherwise open it in the app store
               try
               {
                   // Tries the Play Store app first with the market: scheme.
                   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));

               }
               catch( ActivityNotFoundException anfe)
               {
                   // Used when nothing handles market: links. This call is not wrapped, so an
                   // ActivityNotFoundException here propagates.
                   startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId )));

               }
            }
            //hide big banner
            bigBannerFrameLayout.setVisibility(View.GONE);
        }
    };
    
    
    /**
     * Tapping the mini banner reveals the big banner; the big banner's delegate hides it again.
     */
    private MiniBannerFrameLayout.IMiniBannerDelegate miniBannerDelegate= new MiniBannerFrameLayout.IMiniBannerDelegate()
    {

        @Override
        public void onBannerClicked(MiniBannerFrameLayout sender) 
        {
            bigBannerFrameLayout.setVisibility(View.VISIBLE);
            WWFlurry.logEvent("app_referral_big_show");
        }
    };
    
    private MiniBannerFrameLayout miniBannerFrameLayout;
    private BigBannerFrameLayout bigBannerFrameLayout;
    
    private void setupBannerView(View rootView)
    {      
        //set up banners
        //mini banner
        miniBannerFrameLayout = ((MiniBannerFrameLayout) rootView.findViewById(R.id.mini_banner));
        miniBannerFrameLayout.setDelegate(miniBannerDelegate); 
        bigBannerFrameLayout = (BigBannerFrameLayout) rootView.findViewById(R.id.big_banner);
        bigBannerFrameLayout.setDelegate(bigBannerDelegate);
        
        // necessary calculations to align the banner on the bottom edge of the first two tabs.
        
        //get mini banner view layout params
        FrameLayout.LayoutParams miniBannerViewLayoutParams = ( FrameLayout.LayoutParams )miniBannerFrameLayout.getLayoutParams();
        
        // Pixel metrics of the default display; every banner size below is in pixels.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        // gap kept on each side of the banner
        float bannerWidthLimit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displaymetrics);
        
        // total margin from left edge based on the layout of tabs.
        int marginTotal = getLayoutParams(mEyeTabOn).leftMargin * 2;
        // The banner starts twice the eye tab's left margin plus the gap. With a 100px margin and
        // a 150px gap that is 350px.
        float leftDisplacementBy2Tabs = marginTotal + bannerWidthLimit;
        // Width left after the head tab's margin times 1.5 and a gap on each side, e.g. 1920 - 150
        // - 350 - 150 = 1270px, which is kept because 1270/1920 is about 0.66.
        float activeBannerWidth = (float) (displaymetrics.widthPixels - getLayoutParams(mHeadTabOn).rightMargin * 1.5
                - leftDisplacementBy2Tabs - bannerWidthLimit);
        
        // case when the size available is too less to have a width of banner view
        // then compromise the width of the banner and adjust its center
        if( activeBannerWidth / displaymetrics.widthPixels < 0.5f)
        {
            // Narrow example: 1080px wide gives 1080 - 150 - 350 - 150 = 430, a ratio of about
            // 0.40. centerDisplacement = 540 - 430 = 110, halved to 55.
            float centerDisplacement = (displaymetrics.widthPixels /2) - activeBannerWidth; 
            float adjustedCenterDisplacement = centerDisplacement / 2.0f;
            
            // center position of the banner adjusted
            leftDisplacementBy2Tabs -= adjustedCenterDisplacement;
            // Integer division before the float assignment; 1080 / 2 = 540px.
            activeBannerWidth =  displaymetrics.widthPixels/2;
        }
        
        miniBannerViewLayoutParams.width = (int) activeBannerWidth;
        // The height is 15% of the screen height, e.g. 1080 * 0.15 = 162px; it also drives the
        // label offset below.
        int height = (int)(displaymetrics.heightPixels * .15); 
        miniBannerViewLayoutParams.height = height;
        miniBannerViewLayoutParams.leftMargin = (int) leftDisplacementBy2Tabs;
        
        
        // start the label past the banner height
        FrameLayout.LayoutParams labelTextViewParams = (FrameLayout.LayoutParams)miniBannerFrameLayout.getLabelTextView().getLayoutParams();
        // The label starts the banner height less 15dp from the banner's left edge, e.g. 162 - 45
        // = 117px at density 3.
        labelTextViewParams.leftMargin = (int) (height - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
        miniBannerFrameLayout.getLabelTextView().setLayoutParams(labelTextViewParams);
        
        // update text size
        int textMaxWidth = (int) ((miniBannerViewLayoutParams.width - labelTextViewParams.leftMargin)*.6);
        miniBannerFrameLayout.updateTextSize(textMaxWidth);
        
        // Applied last so that the width, height and left margin set above take effect together.
        miniBannerFrameLayout.setLayoutParams(miniBannerViewLayoutParams);
    }
    
    /**
     * Assumes the view's parent is a FrameLayout; any other parent throws ClassCastException at
     * this cast.
     */
    private FrameLayout.LayoutParams getLayoutParams ( View view )
    {
        return (FrameLayout.LayoutParams)view.getLayoutParams();
    }
    
    // HELPER METHODS
    private boolean shouldShowDotUI()
    {
        // Returns true only when at least one robot is connected and none of them is DASH. An
        // empty or null list, or any DASH robot in a mixed set, gives false.
        List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList( getActivity() );
        if ( ( connectedRobots == null ) || ( connectedRobots.size() == 0 ) ) return false;

        for ( int i = 0; i < connectedRobots.size(); i++ )
        {
            RobotType rt = connectedRobots.get( i ).getRobotType();
            if ( rt == RobotType.DASH ) return false;
        }
        return true;
    }

    private void setEyeLightsControlUI()
    {

        // Touches only the left pair. The drive off image gets its click and full alpha back only
        // outside the Dot UI, where the drive tab is disabled.
        mEyeTabOff.setVisibility( View.GONE );
        mEyeTabOn.setVisibility( View.VISIBLE );

        mDriveTabOn.setVisibility( View.GONE );
        mDriveTabOff.setVisibility( View.VISIBLE );

        if ( !shouldShowDotUI() )
        {
            mDriveTabOff.setClickable( true );
            mDriveTabOff.setAlpha( 1f );
        }

        showEyeLightsControl();

    }

    private void setWheelDriveControlUI()
    {

        // Unlike the eye handler, this sets no clickability or alpha on the eye off image.
        mDriveTabOn.setVisibility( View.VISIBLE );
        mDriveTabOff.setVisibility( View.GONE );

        mEyeTabOff.setVisibility( View.VISIBLE );
        mEyeTabOn.setVisibility( View.GONE );

        showWheelDriveControl();
    }

    private void setHeadControlUI()
    {

        // Head selection resets sounds and lights to their off images but leaves their
        // clickability unchanged.
        mHeadTabOn.setVisibility( View.VISIBLE );
        mHeadTabOff.setVisibility( View.GONE );

        mSoundsTabOff.setVisibility( View.VISIBLE );
        mSoundsTabOn.setVisibility( View.GONE );

        mLightsTabOff.setVisibility( View.VISIBLE );
        mLightsTabOn.setVisibility( View.GONE );

        showHeadDriveControl();

    }

    protected void setSoundsControlUI()
    {

        mSoundsTabOn.setVisibility( View.VISIBLE );
        mSoundsTabOff.setVisibility( View.GONE );

        mHeadTabOff.setVisibility( View.VISIBLE );
        // In the Dot UI the head tab stays disabled (half alpha, not clickable), as DOT_TAB_STATES
        // set it.
        if ( !shouldShowDotUI() )
        {
            mHeadTabOff.setClickable( true );
            mHeadTabOff.setAlpha( 1f );

        }
        mHeadTabOn.setVisibility( View.GONE );

        mLightsTabOff.setVisibility( View.VISIBLE );
        mLightsTabOn.setVisibility( View.GONE );

        showSoundsControl();

    }
    protected void setLightsControlUI()
    {
        mLightsTabOn.setVisibility( View.VISIBLE );
        mLightsTabOff.setVisibility( View.GONE );

        mSoundsTabOff.setVisibility( View.VISIBLE );
        // Sounds off is made clickable here without a robot check, because both tables enable
        // sounds.
        mSoundsTabOff.setClickable( true );
        mSoundsTabOn.setVisibility( View.GONE );

        mHeadTabOff.setVisibility( View.VISIBLE );
        // Same rule as in setSoundsControlUI: head is re-enabled only when the Dash layout is
        // showing.
        if ( !shouldShowDotUI() )
        {
            mHeadTabOff.setClickable( true );
            mHeadTabOff.setAlpha( 1f );

        }
        mHeadTabOn.setVisibility( View.GONE );
        // The lights fragment is built from the host activity's blinker, so the same
        // MainScreenActivity cast applies here.
        showLightsControl();
    }
    
private View.OnClickListener privacyLinkOnClickListener = new View.OnClickListener()
{

    @Override
    public void onClick(View v)
    {
    	// A new PrivacyDialogShow event is posted on each tap, so repeated taps post repeated
    	// events.
    	WWEventBus.getInstance().post(new PrivacyDialogShow());
    }
};


}
