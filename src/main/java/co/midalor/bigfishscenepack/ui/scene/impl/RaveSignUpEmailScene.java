package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.adapter.GGYearSpinnerAdapter;
import co.midalor.util.logger.RaveLog;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Scene that handles flows for creating new BigFish ID accounts or re-linking
 * with an existing BigFish account.
 */
public class RaveSignUpEmailScene extends ModalWindowScene implements AdapterView.OnItemSelectedListener {
	
	private static final int COPPA_AGE_FLOOR = 13;

	private static final String TAG = RaveSignUpEmailScene.class.getSimpleName();
	
	/**
	 * The password is kept in a static field so it survives the scene being paused and rebuilt,
	 * since it is saved in onPause and restored in onSceneViewCreated. It is cleared when the
	 * scene is constructed and after it finishes.
	 */
	private static String sPassword = null;
	
	public static final String SCENE_NAME = "SignUp";

	private EditText mEmailField;
	private TextView mEmailLabel; 
	private ImageView mEmailBackground;  
	private EditText mPasswordField;
	private TextView mPasswordLabel;
	private ImageView mPasswordBackground;
	private int mFieldColor;
	private boolean mEmailError;
	private boolean mPasswordError;
	private View mEmailWarning;
	private View mPasswordWarning;
	private boolean mUseMergeConnectMethod = false;

	private static String NEWSLETTER_ON_ID = "newsletter-checkbox-on";
	private static String NEWSLETTER_OFF_ID = "newsletter-checkbox-off";
	private View mNewsletterOn;
	private View mNewsletterOff;

	private BigFishSignUpListener mSignUpListener;
	private boolean mCallbackDone;

	private boolean mCheckNewsletter;

	private boolean mCheckCOPPA;
	private int mCurrentYear;
	private BigFishSignUpData mSignUpData;
	private int mSelectedYear;
	private boolean mAcceptedNewsletter;
	private String mEmail;


	/**
	 * Create a new scene to accept credentials for BigFish IDs
	 * @param pActivity
	 */
	public RaveSignUpEmailScene(Activity pActivity, String email) {
		super(pActivity);
		
		sPassword = null;

        mEmail = email;

        // Constructing this scene while a user is already authenticated throws. The static
        // password has already been cleared at this point.
        if (MidaLor.isAuthenticated()) {
			throw new RaveAlreadyAuthenticatedException();
		}

		addOnTapListeners();

		mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
		mSelectedYear = -1;
		mAcceptedNewsletter = false;

	}

	@Override
	protected String getXmlResourceFileName() {
		return "SignUpEmailScene.xml";
	}
	
	@Override
	protected String getCSSResourceFileName() {
		return "SignUpEmailScene.css";
	}

	@Override
	public void onSceneViewCreated(ViewGroup pView) {
		/*
		 * Handle setup here of the GUI once it's loaded from the XML file
		 */

		// Hide the back button and show the scene icon if this is the root scene
		View backButton = findViewByXMLId("back-button");
		View sceneIcon = findViewByXMLId("scene-icon");
		final boolean isRootScene = isRootScene();
		if (backButton != null) {
			backButton.setVisibility(isRootScene ? View.INVISIBLE : View.VISIBLE);
		}
		if (sceneIcon != null) {
			sceneIcon.setVisibility(isRootScene ? View.VISIBLE : View.INVISIBLE);
		}

		// Fetch all the UI elements from the XML
		mEmailWarning = findViewByXMLId("signup-email-warning");
		mPasswordWarning = findViewByXMLId("signup-password-warning");
		Button signupButton = (Button) findViewByXMLId("signup-button");
		mEmailLabel = (TextView) findViewByXMLId("signup-email-label");
		mPasswordLabel = (TextView) findViewByXMLId("signup-password-label");
		mEmailBackground = (ImageView) findViewByXMLId("signup-email-bg");
		mPasswordBackground = (ImageView) findViewByXMLId("signup-password-bg");
		mPasswordField = (EditText) findViewByXMLId("signup-password-field");
		mEmailField = (EditText) findViewByXMLId("signup-email-field");
		
		
		// The input type is set again after restoring the text so the restored password stays
		// masked.
		if (mPasswordField != null && sPassword != null) {
			mPasswordField.setText(sPassword);
			mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
					InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} 

	

		if (mEmailField != null) {
			mFieldColor = mEmailField.getCurrentTextColor();
			mEmailField.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (mEmail != null) {
				mEmailField.setText(mEmail);
			}
			mEmailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mEmailField.setOnEditorActionListener(
					new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// && binds tighter than ||, so the IME action applies even when event
							// is null.
							if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB ||
									actionId == EditorInfo.IME_ACTION_NEXT) {
								// Returning false lets the default editor action run as well.
								mPasswordField.requestFocus();
							}
							return false; 
						}
					});
		} else {
			RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-email-field");
		}

		if (mPasswordField != null) {
			mPasswordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mPasswordField.setOnEditorActionListener(
					new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
									actionId == EditorInfo.IME_ACTION_DONE) {
								if (signupButton != null) signupButton.performClick();
							} else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
								mEmailField.requestFocus();
							}

							return false; 
						}
					});
		} else {
			RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-password-field");
		}

		// Switch out the normal sign up views for ones with fields for extra optional stuff
		RaveLocale locale = MidaLor.getLocale();
		View normalAppearance = findViewByXMLId("normal-appearance");
		mCheckNewsletter = false;
		mCheckCOPPA = false;

		// Newsletter section for Canada
		if ("ca".equalsIgnoreCase(locale.getRegion())) {
			mCheckNewsletter = true;

			// Swap out the xml sections
			findViewByXMLId("newsletter-appearance").setVisibility(View.VISIBLE);
			normalAppearance.setVisibility(View.INVISIBLE);

			// Setup the newsletter checkbox clickhandler
			mNewsletterOn = findViewByXMLId(NEWSLETTER_ON_ID);
			mNewsletterOn.setVisibility(mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE);
			mNewsletterOff = findViewByXMLId(NEWSLETTER_OFF_ID);
			mNewsletterOff.setVisibility(!mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE);
		} 

		// Birthday section for USA
		else if ("us".equalsIgnoreCase(locale.getRegion())) {

			mCheckCOPPA = true;

			// Swap out the xml sections
			findViewByXMLId("coppa-appearance").setVisibility(View.VISIBLE);
			normalAppearance.setVisibility(View.INVISIBLE);

			// Hide the old label placeholder, and create/initialize/insert a spinner for the birth year
			View birthdayLabel = findViewByXMLId("signup-birthday-label");
			birthdayLabel.setVisibility(View.INVISIBLE);
			ViewGroup parent = (ViewGroup)birthdayLabel.getParent();

			Spinner birthYearSpinner = new Spinner(getActivity());
			birthYearSpinner.setOnItemSelectedListener(this);
			// The adapter's first year is passed as the current year minus 100. The
			// position-to-year arithmetic elsewhere relies on how the adapter orders its rows.
			SpinnerAdapter birthYearAdapter = new GGYearSpinnerAdapter(mCurrentYear - 100);
			birthYearSpinner.setAdapter(birthYearAdapter);
			birthYearSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));   

			// Preset the user's previous choices if we have it
			if (mSelectedYear != -1) {
				// This inverts the position-to-year mapping in onItemSelected, so a year kept from
				// an earlier view of the scene selects the same row again. The value -1 means the
				// user has not chosen a year yet.
				birthYearSpinner.setSelection(mCurrentYear - mSelectedYear);
			}

			// Add the new views
			parent.addView(birthYearSpinner);
		}


		// When the view is rebuilt after an earlier failed validation, this restores the error
		// highlighting.
		if (mEmailError || mPasswordError) {
			highlightErrors();
		}

	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the current year and each step down the list is one year earlier, so the
		// birth year is the current year minus the position. For example, with a current year of
		// 2000, position 14 gives 1986.
		mSelectedYear = mCurrentYear - position;

		if (mSignUpData == null) {
			mSignUpData = new BigFishSignUpData();  
		}
		mSignUpData.birthYear = "" + mSelectedYear;
		// The position equals the age in whole calendar years. The check is strict, so position 13
		// fails and 14 is the first that passes. Birthdays within the year are not considered.
		mSignUpData.passedCoppaCheck = (position > COPPA_AGE_FLOOR);
	}

	public void onNothingSelected(AdapterView<?> parent) { }

	@Override
	public void onResume() {
		super.onResume();

		// Make sure we have a valid plugin
		BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		if (plugin != null) {
			// The Authenticator is installed only while the scene is resumed, and onPause removes
			// it. A BigFish login started from elsewhere therefore does not trigger this sign-up.
			plugin.setAuthenticator(new BFIDConnectPlugin.Authenticator() {

				@Override
				public void authenticate(final BFIDConnectPlugin.Authenticator.ResultHandler handler) {
					// The fields are read when the plugin asks for authentication, not when the
					// button is tapped. Any edits made in between are what gets sent.
					final String email = mEmailField.getText().toString();
					final String password = mPasswordField.getText().toString();
					RaveLog.i(TAG, "Authenticating BFID User");


					// First we try to sign the user up
					SignUpListener listener = new SignUpListener() {
						@Override
						public void onResponse(SignUpResponse response, SocketTimeoutException ex) {
							MidaLor.getProgress().dismiss();
							if (ex == null && response != null) {
								// If the signup succeeded we try logging them in
								if (response.success) {

									// We were successful in creating the user so sign them in
									SusiAPI.getInstance().signIn(email, password, new SignInListener() {
										@Override
										public void onResponse(SignInResponse response, SocketTimeoutException ex) {
											// A null sign-in response is treated the same as a
											// timeout, which is reported as server unavailable.
											if (response == null) {
												handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
												showServerUnavailableDialog();
											} else if (response.success) {
												handler.onAuthenticated(response.usertoken, response.useremail, response.username);
											} else {
												handler.onFailed(response.getValidationText());
											}
										}
									});

								} else if (response.errors != null && response.errors.message != null) {
									// Show an error dialog then kick them back to the signin scene if they already
									// have an email address registered
									handler.onFailed(response.errors.message);

									BigFishDialogScene.DismissHandler loginHandler = null;
									// Error code "3" is the only one that routes the user to the
									// sign-in scene once the dialog is dismissed. All other server
									// errors simply close the dialog.
									if ("3".equalsIgnoreCase(response.errors.code)) {
										loginHandler = new BigFishDialogScene.DismissHandler() { 
											public void onDismiss(boolean canceled) {
												handleSignIn();
											}
										};
									}

									showErrorAlertDialog(loginHandler, response.errors.message);
								} else {
									handler.onFailed("Unknown error occured. Please contact developers.");
									showErrorAlertDialog("Unknown error occured. Please contact developers.");
								}
							} else {
								handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
								showServerUnavailableDialog();
							}
						}
					};

					// Sign them up
					if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {
						MidaLor.getProgress().dismiss();
						MidaLor.getProgress().show("Signing up...", null);
						// The newsletter choice is sent only for the Canadian layout. Every other
						// region uses the call without that flag.
						if (mCheckNewsletter) {
							SusiAPI.getInstance().signUp(email, password, mAcceptedNewsletter, listener);
						} else {
							SusiAPI.getInstance().signUp(email, password, listener);
						}
					} else {
						handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
						showServerUnavailableDialog();
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		if (plugin != null) {
			plugin.setAuthenticator(null);
		}

		if (mPasswordField != null) {
			sPassword = mPasswordField.getText().toString();
		}
		
		if (mEmailField != null) {
			mEmail = mEmailField.getText().toString();
		}
	}

	/**
	 * Every view that highlightErrors uses must be present in the XML. Unlike the setup code, this
	 * method does no null checks.
	 */
	private void highlightErrors() {
		mEmailField.setTextColor(mEmailError ? Color.RED : mFieldColor);
		mEmailLabel.setVisibility(mEmailError ? View.INVISIBLE : View.VISIBLE);
		mEmailBackground.setVisibility(mEmailError ? View.INVISIBLE : View.VISIBLE);
		mEmailWarning.setVisibility(mEmailError ? View.VISIBLE : View.INVISIBLE);

		mPasswordField.setTextColor(mPasswordError ? Color.RED : mFieldColor); 
		mPasswordLabel.setVisibility(mPasswordError ? View.INVISIBLE : View.VISIBLE);
		mPasswordBackground.setVisibility(mPasswordError ? View.INVISIBLE : View.VISIBLE);
		mPasswordWarning.setVisibility(mPasswordError ? View.VISIBLE : View.INVISIBLE);
	}

	private void addOnTapListeners() {


		addOnTapListener("continueSignUp", new View.OnClickListener() {
			public void onClick(View v) {
				if (MidaLor.isNetworkAvailable(getActivity())) {
					RaveLog.i(TAG, "Logging in with email");
					if (mPasswordField == null) {
						RaveLog.e(TAG, "No password field with XML ID password-field found");
					} else {
						ArrayList<CharSequence> errors = new ArrayList<CharSequence>();
						String email = mEmailField.getText().toString();
						mEmailError = false;
						mPasswordError = false;
						if (email.length() == 0) {
							mEmailError = true;
							errors.add(getLocalizedString("RSNoEmailErrorStr"));
						} else if (!BFIDConnectPlugin.isValidEmail(email)) {
							mEmailError = true;
							errors.add(getLocalizedString("RSEmailAddressErrorStr"));
						}

						String password = mPasswordField.getText().toString();
						if (password.length() == 0) {
							mPasswordError = true;
							errors.add(getLocalizedString("RSNoPasswordErrorStr"));
						} else if (password.length() < 5 || password.length() > 12) {
							mPasswordError = true;
							errors.add(getLocalizedString("RSPasswordErrorStr"));
						}

						// Update the error colors based on the errors
						highlightErrors();

						// Every validation message is shown together in one dialog, and the
						// sign-up request is only sent once no errors remain.
						if (errors.size() > 0) {
							showErrorAlertDialog(errors.toArray(new CharSequence[errors.size()]));
						} else {
							
							//Update last used E-Mail address
							setLastUsedEmailAddress(email);

							// If there are newsletter or coppa data points to collect,
							// collect them first before attempting to sign up the user
							connectBigFish(); 
						}

					}
				} else {

					// If the network is not available just slap up an error
					showServerUnavailableDialog();
				}
			}
		});

		addOnTapListener("handleSignIn", new View.OnClickListener() {
			public void onClick(View v) {
				handleSignIn();
			}
		});

		addOnTapListener("toggleNewsletter", new View.OnClickListener() {
			public void onClick(View v) {
				//Toggle the checkbox
				mAcceptedNewsletter = !mAcceptedNewsletter;
				mNewsletterOn.setVisibility(mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE);
				mNewsletterOff.setVisibility(!mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE);

				// Save the data to an object for when we actually get around to signing up later on
				if (mSignUpData == null) {
					mSignUpData = new BigFishSignUpData();
				}
				mSignUpData.acceptedNewsletter = mAcceptedNewsletter;
			}
		});

	}

	private void handleSignIn() {
		// The email passed here is the one saved at the last pause or supplied by setEmail, not
		// necessarily the current contents of the field.
		RaveLoginScene scene = new RaveLoginScene(getActivity(), mEmail);
		scene.setListener(new BigFishSignUpListener() {
			@Override
			public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception) {
				// This sets mCallbackDone so that the later doCallback from finish does not notify
				// the listener a second time.
				if (mSignUpListener != null) {
					mSignUpListener.onSceneComplete(result, signUpData, exception);
					mCallbackDone = true;
				}
				
				// This scene closes only after the sign-in scene succeeds. On cancel, the user
				// returns here.
				if (result == RaveCallbackResult.RESULT_SUCCESSFUL) {
					finish(false);
				}
			}
		});
		scene.show();
	}

	/**
	 * @param useMergeConnectMethod - indicates whether to use MidaLor.connectTo (true) or
	 *  MidaLor.loginWith (false) for authenticating 
	 */
	public void useMergeConnectMethod(boolean useMergeConnectMethod) {
		this.mUseMergeConnectMethod = useMergeConnectMethod;
	}

	protected void connectBigFish() {

		// Create a basic sign up data object if any of these options were checked so we can store the data
		if ((mCheckNewsletter || mCheckCOPPA) && mSignUpData == null) {
			mSignUpData = new BigFishSignUpData();  
			
			if (mCheckCOPPA) {
				mSignUpData.birthYear = "" + mCurrentYear;
			} else {
				mSignUpData.acceptedNewsletter = mAcceptedNewsletter;
			}
		}

		// If the user didn't pass the CoppaCheck then we can't sign them up
		if (mCheckCOPPA && !mSignUpData.passedCoppaCheck) {
			showErrorAlertDialog(new BigFishDialogScene.DismissHandler() { 
				public void onDismiss(boolean canceled) {
					doCallback(RaveCallbackResult.RESULT_CANCELED, null);
					finish(false);
					// The password is cleared after finish for the same reason as in doPostLogin.
					sPassword = null;
				}
			}, getLocalizedString("BFCoppaEligibility")); 
				
		} else {
			// Piggy back off of Rave's auth mechanism so that the current scene hangs on the stack with the progress dialog open
			((BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish")).cacheToken(null);

			// Log the user into Rave through the BigFish plugin
			if (mUseMergeConnectMethod) {
				MidaLor.connectTo("BigFish", new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException ex) {
						if (ex == null) {
							doPostLogin();
						} else {
							MidaLor.getProgress().dismiss();
							RaveLog.e(TAG, ex.getMessage(), ex);
						}
					}
				});
			} else {
				MidaLor.loginWith("BigFish", new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException ex) {
						if (ex == null) {
							doPostLogin();
						} else {
							MidaLor.getProgress().dismiss();
							RaveLog.e(TAG, ex.getMessage(), ex);
						}
					}
				});
			}
		}

	}
	
	private void setLastUsedEmailAddress(String addr)  {
		PreferenceManager
			.getDefaultSharedPreferences(getActivity())
			.edit()
			.putString("LastUsedEmail" , addr)
			.commit();
	}

	private void doPostLogin() {
		MidaLor.getProgress().dismiss();
		doCallback(RaveCallbackResult.RESULT_SUCCESSFUL, null);
		// finish runs before sPassword is cleared, so that the onPause triggered by finishing cannot
		// store the password again.
		finish(false);
		sPassword = null;
		
	}

	public void setListener(BigFishSignUpListener pListener) {
		mSignUpListener = pListener;
		
		// This routes the base scene's completion through doCallback, so a listener set with
		// setListener hears about the result exactly once.
		setListener(new RaveSceneListener() {
			public void onSceneComplete(boolean wasCanceled,
					RaveException error) {
				
				RaveCallbackResult result = RaveCallbackResult.RESULT_ERROR; 
				if (error == null) {
					result = wasCanceled ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_SUCCESSFUL;
				} 
				
				doCallback(result, error);
			}
		});
	}
	
	/**
	 * @deprecated use setListener() instead
	 */
	@Deprecated 
	public void setSignUpListener(BigFishSignUpListener pSignUpListener) {
		setListener(pSignUpListener);
	}
	
	/**
	 * Perform a completion callback (if appropriate) and attempt to close the scene 
	 * @param result
	 * @param error
	 */
	private void doCallback(RaveCallbackResult result, RaveException error) {

		// This guarantees the listener is called at most once. Its exceptions are logged and
		// swallowed so that the scene still completes.
		if (!mCallbackDone && mSignUpListener != null) {
			mCallbackDone = true;
			try {
				// The error passed in is not forwarded to the listener, which always receives null
				// here.
				mSignUpListener.onSceneComplete(result, mSignUpData, null);
			} catch (Throwable t) {
				RaveLog.e(TAG, "An error occured inside the onSceneComplete() callback of " + mSignUpListener.getClass().getName() + " listening to " + TAG, t);
			}
		}

		callbackSceneComplete(false);
	}
	
	public void setEmail(String email) {
		mEmail=email;
	}
	
}
