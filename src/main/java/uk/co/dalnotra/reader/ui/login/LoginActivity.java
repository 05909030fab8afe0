package uk.co.dalnotra.reader.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.book.BaseActivity;
import app.deeplink.IntentHandler;
import app.deeplink.ReadIntentHandler;
import app.network.Credentials;
import app.network.LoginTask;
import app.network.prefs.SyncSettings;
import app.reader.views.MessageDialogFragment;
import app.login.LoginFormFragment;
import app.login.SignInFragment;
import app.login.SignInProgressFragment;
import app.login.SplashScreenFragment;
import app.login.TimedSplashFragment;
import app.concurrency.ReaderUtils;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.eesforschools.R;

/**
 * The main entry point for the app.
 * Shows a login or splash screen as appropriate and passes deep-link intents through.
 */
public class LoginActivity extends BaseActivity implements SignInFragment.SignInListener, SignInProgressFragment.SignInProgressListener, TimedSplashFragment.SplashListener
{
	/**
	 * Rebuilds reader intents from deep links and gets first look at activity results; shared by
	 * onCreate and launchNextScreen.
	 */
	public IntentHandler deepLinkRouter = new ReadIntentHandler( this );

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		final String callingPackage = getIntent().getStringExtra( "packageName" );
		// Only an explicit "packageName" extra equal to this app's own package counts as a local
		// call; a missing extra counts as external.
		final boolean calledByLocalApp = callingPackage != null && callingPackage.equals( getPackageName() );

		// Check if activity is called from an external intent.
		Intent deepLinkIntent = deepLinkRouter.buildReaderIntent( getIntent() );
		// A plain relaunch with no deep link while another activity already roots the task is
		// dropped, so the existing task is resumed rather than stacked.
		if ( deepLinkIntent == null && !calledByLocalApp && !isTaskRoot() )
		{
			// Another activity is already active in this task, so close this one.
			this.finish();
			return;
		}

		setContentView( R.layout.login_activity );

		// A stored auth token means the user is already signed in, so the splash path is taken
		// instead of the sign-in form.
		if ( SyncSettings.getAuthToken( this ) != null )
		{
			// On recreation the fragment manager restores the splash fragment itself; adding it
			// again would stack a duplicate.
			if ( savedInstanceState == null )
			{
				Fragment splashFragment = new SplashScreenFragment();
				getSupportFragmentManager().beginTransaction().add( R.id.login_fragment_container, splashFragment ).commit();
			}

			if ( deepLinkIntent != null )
			{
				// A deep link is pending: skip the timed splash and launch the next screen.
				launchNextScreen( false, false, null );
			}
			else
			{
				// The normal splash for this activity should be shown, with a delay introduced to before launching the next activity.
				FragmentManager fragmentManager = this.getSupportFragmentManager();
				// The timer fragment is found by tag so a rotation reuses the retained instance
				// instead of restarting the delay.
				Fragment taskFragment = fragmentManager.findFragmentByTag( "splashDelayTask" );

				if ( !( taskFragment instanceof TimedSplashFragment ) )
				{
					TimedSplashFragment splashTaskFragment = new TimedSplashFragment();
					// Retained so the running delay task survives configuration changes and still
					// reports onSplashFinished.
					splashTaskFragment.setRetainInstance( true );

					fragmentManager.beginTransaction().add( splashTaskFragment, "splashDelayTask" ).commit();
					taskFragment = splashTaskFragment;
				}

				final TimedSplashFragment splashTaskFragment = (TimedSplashFragment) taskFragment;
				// 1 = not started, 2 = in progress
				if ( splashTaskFragment.loadState == TimedSplashFragment.NOT_STARTED )
				{
					// Start the timed splash.
					splashTaskFragment.loadState = TimedSplashFragment.DELAY_RUNNING;
					// Status is set to 2 before executing so a recreated activity seeing the
					// retained fragment does not start a second task.
					splashTaskFragment.new SplashDelayTask().execute();
				}
			}
		}
		else
		{
			// If the login screen is not allowed to run in landscape orientation on the device, then it must switch to portrait
			if ( !getResources().getBoolean( R.bool.login_allow_landscape_login_screen ) )
				this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

			// When restoring a previous state the fragments already exist
			if ( savedInstanceState != null )
			{
				// Returns after the orientation request so a restored activity still keeps the
				// portrait lock.
				return;
			}

			// Create a new Fragment and add it to the FrameLayout
			if ( findViewById( R.id.login_fragment_container ) != null )
			{
				Fragment signInFragment = new SignInFragment();
				getSupportFragmentManager().beginTransaction().add( R.id.login_fragment_container, signInFragment ).commit();
			}
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Give the router chance to intercept and handle result.
		deepLinkRouter.handleAppResult( requestCode, resultCode, data );
	}

	@Override
	public void onCredentialsSubmitted( final Credentials cred )
	{
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// The retained progress fragment is looked up by tag so resubmitting after rotation reuses
		// the one in flight.
		Fragment taskFragment = fragmentManager.findFragmentByTag( "loginTaskFragment" );

		if ( !( taskFragment instanceof SignInProgressFragment ) )
		{
			SignInProgressFragment signInProgressFragment = new SignInProgressFragment();
			signInProgressFragment.setRetainInstance( true );

			fragmentManager.beginTransaction().add( signInProgressFragment, "loginTaskFragment" ).commit();
			taskFragment = signInProgressFragment;
		}

		final SignInProgressFragment signinProgressFragment = (SignInProgressFragment) taskFragment;
		// 1 = not started, 2 = in progress
		if ( signinProgressFragment.loginState == 1 )
		{
			// Runs the "xp-register" stage on the single-thread executor, so login tasks never run
			// concurrently.
			final LoginTask registerTask = new LoginTask( null );
			registerTask.endpoint = "xp-register";
			registerTask.credentials = cred;
			registerTask.listener = signinProgressFragment;

			registerTask.hasSecondaryValue = true;
			// The failure message depends on whether user names are advertised for this build.
			registerTask.failureResourceId = BearApplication.instance.getResources().getBoolean( R.bool.advertise_xp_user_names ) ? R.string.error_login_rejected_xp_with_user_names : R.string.error_login_rejected_xp;

			registerTask.executeOnExecutor( ReaderUtils.getSingleThreadExecutor() );
			// Marked in progress only after dispatch; while state is 2, further submissions are
			// ignored.
			signinProgressFragment.loginState = 2;
			signinProgressFragment.syncWithActivity( signinProgressFragment.getActivity() );
		}
	}

	/**
	 * A deep-link intent always wins over the library screen; the new-login and auto-menu extras
	 * apply only to the library fallback. This activity then finishes.
	 */
	public final void launchNextScreen( boolean isNewLogin, boolean doAutoMenu, String autoMenuErrorMessage )
	{
		Intent handledIntent = deepLinkRouter.buildReaderIntent( getIntent() );

		if ( handledIntent == null )
		{
			handledIntent = new Intent( getApplicationContext(), LibraryActivity.class );
			if ( isNewLogin ) handledIntent.putExtra( "new-login", true );
			if ( doAutoMenu )
			{
				handledIntent.putExtra( "auto-menu", "use_code" );
				if ( autoMenuErrorMessage != null ) handledIntent.putExtra( "auto-menu-error", autoMenuErrorMessage );
			}
		}

		startActivity( handledIntent );
		finish();
	}

	@Override
	public void onTokenReceived( String token, String userIdentifier, String loginDirective )
	{
		loginWithCredentials( false, token, userIdentifier, loginDirective );
	}

	@Override
	public void loginWithCredentials( boolean isBypass, String accessToken, String userIdentifier, String directive )
	{
		Context appContext = BearApplication.instance;

		boolean doAutoMenu = false;
		String menuErrorMessage = null;

		SyncSettings.enableSync( appContext );
		if ( isBypass )
			appContext.getSharedPreferences( "reader", Context.MODE_PRIVATE ).edit().putBoolean( "bypass", true ).remove( "auth-token" ).apply();
		else
			appContext.getSharedPreferences( "reader", Context.MODE_PRIVATE ).edit().putString( "auth-token", accessToken ).remove( "bypass" ).apply();

		// Soft-reset cleanup is requested only for real token logins, not for bypass.
		SyncSettings.setNeedsSoftResetCleanup( appContext, !isBypass );

		if ( userIdentifier != null )
			appContext.getSharedPreferences( "reader", Context.MODE_PRIVATE ).edit().putString( "user-identifier", userIdentifier ).apply();

		// Process any login directive provided.
		if ( directive != null )
		{
			// Limit 2 keeps any further colons in the message, e.g. "use_code:Bad: code" gives
			// menu error "Bad: code".
			String[] directiveParts = directive.split( ":", 2 );

			switch ( directiveParts[0] )
			{
				// Only "use_code" is acted on; other directives are ignored and the library opens
				// normally.
				case "use_code":
					doAutoMenu = true;
					if ( directiveParts.length > 1 ) menuErrorMessage = directiveParts[1];
					break;

				default:
					break;
			}
		}

		launchNextScreen( true, doAutoMenu, menuErrorMessage );
	}

	@Override
	public void showLoginError( String message )
	{
		// The message is shown as the dialog message, under the device registration error
		// title.
		MessageDialogFragment.showMessage( this.getSupportFragmentManager(), this.getString( R.string.error_device_registration_title ), message );
		this.setFormEnabled( true );
	}

	@Override
	public void setFormEnabled( boolean enabled )
	{
		// Only a LoginFormFragment in the container is affected; the splash or any other fragment
		// leaves this a no-op.
		final Fragment signInFragment = getSupportFragmentManager().findFragmentById( R.id.login_fragment_container );
		final LoginFormFragment loginForm = signInFragment instanceof LoginFormFragment ? (LoginFormFragment) signInFragment : null;

		if ( loginForm != null )
			loginForm.setFormEnabled( enabled );
	}

	@Override
	public void onSplashFinished()
	{
		// Normal splash screen has completed. Now launch the next activity in the login flow.
		launchNextScreen( false, false, null );
	}
}
