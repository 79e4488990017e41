/*
 * Shows a modal sign-in scene that checks an email and password and logs in through the "BigFish"
 * connect plugin or through optional Facebook and Google+ widgets, then reports the outcome to an
 * optional sign-up listener. The static sEmail and sPw carry entered text across pauses and across
 * instances. onResume installs an authenticator on the BigFish plugin that checks the account and
 * calls the sign-in API with the field values, and onPause removes it. Each successful path goes
 * through doPostLogin, which runs at most once per start, and mCallbackDone stops the generic
 * scene listener from reporting a second result.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds its views from an XML and CSS pair and looks elements up by XML id, so any id used below
 * must exist in the layout for that feature to work.
 */
public class RaveLoginScene extends ModalWindowScene {
    private static final String TAG = RaveLoginScene.class.getSimpleName();
    public static final String SCENE_NAME = "Login";
    private EditText mEmailField;
    private EditText mPasswordField;
    private View mEmailWarning;
    private View mPasswordWarning;
    /**
     * These error flags outlive the view, so onSceneViewCreated can reapply the red highlight
     * after the view is rebuilt.
     */
    private boolean mEmailError;
    private boolean mPasswordError;
    /**
     * Captured from the email field before any highlight, and used to restore both fields' text
     * color when their error clears.
     */
    private int mFieldColor;
    /**
     * Set after a successful reset request, so a rebuilt view hides the forgot-password label
     * again.
     */
    private boolean mForgotPwUsed;
    private ImageView mEmailBackground;
    private ImageView mPasswordBackground;
    private TextView mEmailLabel;
    private TextView mPasswordLabel;

    private String mXmlResourceFileName = "LoginScene.xml";

    /**
     * Static, so every instance shares them: the two-argument constructor, tap handlers, onPause
     * and doPostLogin write them, and onSceneViewCreated reads them to prefill the fields.
     */
    private static String sEmail;
    private static String sPw;
    protected View mBackButtonView;
    private BigFishSignUpListener mSignUpListener;
    /**
     * Bound to the looper of the thread that constructs the scene; doPostLogin and the no-network
     * dialog post their work through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Cleared in onStart and set by doPostLogin, so a second successful completion in the same
     * start posts nothing.
     */
    private boolean mPostLoginDone = false;
    /**
     * True once a result has gone to mSignUpListener; the scene listener set in setListener then
     * stays silent.
     */
    private boolean mCallbackDone = false;

    public RaveLoginScene(Activity activity) {
        super(activity);
        // The check runs before any tap listener is registered, so an already authenticated
        // session gets no scene at all.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        addOnTapListeners();
    }

    public RaveLoginScene(Activity activity, String email) {
        super(activity);
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        addOnTapListeners();
        // Written after the super call, so onSceneViewCreated finds it and prefills the email
        // field with it instead of the last used address.
        sEmail = email;
    }

    @Override
    protected String getXmlResourceFileName() {
        return mXmlResourceFileName;
    }

    public void setXmlResourceFileName(String fileName) {
        mXmlResourceFileName = fileName;
    }

    @Override
    protected String getCSSResourceFileName() {
        return "LoginScene.css";
    }

    /**
     * Every error swaps the field's label and background for its warning view and turns the text
     * red. All eight views must have been found by onSceneViewCreated before this runs.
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

    @SuppressWarnings("deprecation")
    protected void addOnTapListeners() {
        // Reads and validates both fields only when the network is up, gathering every message so
        // the user sees all problems in one dialog.
        addOnTapListener("loginWithEmail", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MidaLor.isNetworkAvailable(getActivity())) {
                    sEmail = mEmailField.getText().toString();
                    ArrayList<CharSequence> errors = new ArrayList<>();

                    // Each flag is cleared before its check, so a field the user has corrected
                    // loses its highlight on the next tap.
                    mEmailError = false;
                    if (sEmail.isEmpty()) {
                        mEmailError = true;
                        errors.add(getLocalizedString("RSNoEmailErrorStr"));
                    } else {
                        if (!BFIDConnectPlugin.isValidEmail(sEmail)) {
                            mEmailError = true;
                            errors.add(getLocalizedString("RSEmailAddressErrorStr"));
                        }
                    }

                    mPasswordError = false;
                    String password = mPasswordField.getText().toString();
                    // The password must be 5 to 12 characters inclusive: "abcd" (4) and a
                    // 13-character entry both add RSPasswordErrorStr, while "abcde" passes.
                    if (password.length() == 0) {
                        mPasswordError = true;
                        errors.add(getLocalizedString("RSNoPasswordErrorStr"));
                    } else if (password.length() < 5 || password.length() > 12) {
                        mPasswordError = true;
                        errors.add(getLocalizedString("RSPasswordErrorStr"));
                    }
                    highlightErrors();

                    // With both fields empty, errors holds two messages, RSNoEmailErrorStr then
                    // RSNoPasswordErrorStr, and login is not attempted.
                    if (errors.size() > 0) {
                        showErrorAlertDialog(errors.toArray(new CharSequence[errors.size()]));
                    } else {
                        // The credentials are not passed here; the authenticator installed in
                        // onResume reads sEmail and the live password field when the plugin asks
                        // for them.
                        loginWithBigFish();
                    }
                } else {
                    // Without a network the fields are neither read nor highlighted.
                    showServerUnavailableDialog();
                }
            }
        });
        addOnTapListener("signUp", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignUp();
            }
        });
        addOnTapListener("handleForgot", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is checked here. Empty text gets the no-email message and any
                // other rejected text gets the invalid-address message.
                sEmail = mEmailField.getText().toString();
                mEmailError = !BFIDConnectPlugin.isValidEmail(sEmail);
                highlightErrors();
                if (mEmailError) {
                    if (sEmail.isEmpty()) {
                        showErrorAlertDialog(getLocalizedString("RSNoEmailErrorStr"));
                    } else {
                        showErrorAlertDialog(getLocalizedString("RSEmailAddressErrorStr"));
                    }
                } else {
                    // The dismiss handler reads the static sEmail when the dialog closes, so it
                    // sends whatever that field holds at that moment.
                    showOkCancelDialog(new BigFishDialogScene.DismissHandler() {
                        public void onDismiss(boolean canceled) {
                            if (!canceled) {
                                sendForgotPasswordRequest(sEmail);
                            }
                        }
                    }, "OK", "Cancel", getLocalizedString("RSConfirmResetPassword"));
                }
            }
        });
    }

    /**
     * The password is cleared before the sign-up scene opens with the current email. Its result is
     * forwarded to mSignUpListener, and a successful sign-up also closes this scene through
     * finish(false).
     */
    private void showSignUp () {
        clearPassword();
        RaveSignUpEmailScene signUpEmailScene = new RaveSignUpEmailScene(getActivity(), sEmail);
        signUpEmailScene.setListener(new BigFishSignUpListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception) {
                if (mSignUpListener != null) {
                    // Marking the result as delivered before forwarding keeps the scene listener
                    // from later reporting a cancel for the same session.
                    mCallbackDone = true;
                    mSignUpListener.onSceneComplete(result, signUpData, exception);
                }
                if (result == RaveCallbackResult.RESULT_SUCCESSFUL) {
                    finish(false);
                }
            }
        });
        signUpEmailScene.show();
    }

    /**
     * Shows a progress display, sends the reset request and dismisses the display when a response
     * arrives, whatever the outcome.
     */
    private void sendForgotPasswordRequest(final String email) {
        MidaLor.getProgress().show("Sending email...", new RaveProgressDisplay.CancelHandler() {
            @Override
            public void onCancel() {
                RaveLog.e(TAG, "Unimplemented cancel handler");
            }
        });
        SusiAPI.getInstance().forgotPassword(email, new ForgotPasswordListener() {
            @Override
            public void onResponse(ForgotPasswordResponse response, SocketTimeoutException error) {
                MidaLor.getProgress().dismiss();
                // A timeout gives the server-unavailable dialog and a null response the
                // no-connection message. A success clears the password field and shows the help
                // text. Any other response shows an error.
                if (error != null) {
                    showServerUnavailableDialog();
                } else if (response != null && response.success) {
                    mForgotPwUsed = true;
                    showForgotPwText();
                    showMessageAlertDialog(getLocalizedString("RSForgotPasswordHelp2"));
                } else if (response == null) {
                    showMessageAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
                } else {
                    // With a message present this reads "Error: " plus the localized message; with
                    // none it is "Error: " alone.
                    showErrorAlertDialog(getLocalizedString("Error") + ": " + (response.forgotPassword == null ? "" : getLocalizedString(response.forgotPassword.msg)));
                }
            }
        });
    }

    /**
     * Also used from onSceneViewCreated when mForgotPwUsed is set. It expects the password field
     * to exist, while the label is optional.
     */
    private void showForgotPwText() {
        mPasswordField.setText("");
        View passwordLabel = findViewByXMLId("forgot-password-label");
        if (passwordLabel != null) {
            passwordLabel.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    protected void loginWithBigFish() {
        ((BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish")).cacheToken(null);
        // The result goes through the same handler as the social widgets, keyed by "BigFish", so
        // success and error handling match across providers.
        MidaLor.authenticationManager.loginWith("BigFish", new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException error) {
                onLoginWidgetCompletion("BigFish", error);
            }
        });
    }

    /**
     * Returns the name of the first device account that matches the platform email pattern, or
     * null when none does. For example, an account named with a plain label is skipped and the
     * next one whose name is an email address is returned.
     */
    private String getDefaultEmailAddress() {
        String result = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                result = account.name;
                break;
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSceneViewCreated(ViewGroup rootView) {
        View backButton = findViewByXMLId("back-button");
        mBackButtonView = backButton;
        View sceneIcon = findViewByXMLId("scene-icon");
        mEmailWarning = findViewByXMLId("login-email-warning");
        mPasswordWarning = findViewByXMLId("login-password-warning");
        // A root scene shows its icon and hides the back button; a pushed scene does the opposite.
        // Either view may be absent from the layout.
        boolean isRootScene = isRootScene();
        if (backButton != null) {
            backButton.setVisibility(isRootScene ? View.INVISIBLE : View.VISIBLE);
        }
        if (sceneIcon != null) {
            sceneIcon.setVisibility(isRootScene ? View.VISIBLE : View.INVISIBLE);
        }
        mEmailLabel = (TextView) findViewByXMLId("login-email-label");
        mPasswordLabel = (TextView) findViewByXMLId("login-password-label");
        mEmailBackground = (ImageView) findViewByXMLId("login-email-bg");
        mPasswordBackground = (ImageView) findViewByXMLId("login-password-bg");
        final Button signupButton = (Button) findViewByXMLId("signup-button");
        mEmailField = (EditText) findViewByXMLId("login-email-field");
        if (mEmailField == null) {
            RaveLog.e(TAG, "No email field with XML ID login-email found");
        } else {
            // Read before any highlight can turn the text red, so it holds the layout's own color.
            mFieldColor = mEmailField.getCurrentTextColor();
            // The prefill order is the static sEmail, then the plugin's last used address, then
            // the first email-like device account. If all are null the field is set to null text.
            if (sEmail != null) {
                mEmailField.setText(sEmail);
            } else {
                String email = BFIDConnectPlugin.getLastUsedEmailAddress();
                if (email == null) {
                    email = getDefaultEmailAddress();
                }
                mEmailField.setText(email);
            }
            // Suggestions are turned off and the email keyboard variation is requested for the
            // address.
            mEmailField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mEmailField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Tab or the IME "next" action moves focus to the password field. Returning
                    // false leaves the default editor handling in place as well.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_TAB)) || actionId == EditorInfo.IME_ACTION_NEXT) {
                        mPasswordField.requestFocus();
                    }
                    return false;
                }
            });
            mEmailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        mPasswordField = (EditText) findViewByXMLId("login-password-field");
        if (mPasswordField == null) {
            RaveLog.e(TAG, "No passwword field with XML ID login-password-field found");
        } else {
            if (sPw != null) {
                mPasswordField.setText(sPw);
            }
            // Switching to the password variation can replace the typeface, so the layout's
            // typeface is saved first and set again on the next lines.
            Typeface tf = mPasswordField.getTypeface();
            mPasswordField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPasswordField.setTypeface(tf);
            mPasswordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Enter or "done" clicks the signup-button view, the scene's sign-in button.
                    // A layout that lacks it gets no action.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                        if (signupButton != null) signupButton.performClick();
                    }
                    else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        // The IME "previous" action moves focus back to the email field.
                        mEmailField.requestFocus();
                    }
                    return false;
                }
            });
            mPasswordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        // The help text starts hidden; nothing in this scene shows it again.
        View helpText = findViewByXMLId("help-text");
        if (helpText != null) {
            helpText.setVisibility(View.INVISIBLE);
        }

        // Reapplies the reset state after the view is rebuilt, clearing the password text set from
        // sPw just above.
        if (mForgotPwUsed) {
            showForgotPwText();
        }

        // Only called when a flag is set, so a first display with no errors keeps the layout's
        // original look.
        if (mEmailError || mPasswordError) {
            highlightErrors();
        }
        // Each new view starts with no delivered result, which re-enables the scene listener's
        // cancel or error report.
        mCallbackDone = false;

        // Both widgets are optional. When present they report through the same handler with their
        // own provider key.
        FacebookLoginWidgetBuilder fbLoginWidget = (FacebookLoginWidgetBuilder) findWidgetById("sign-in-with-facebook-widget", FacebookLoginWidgetBuilder.class);
        GplusLoginWidgetBuilder gplusLoginWidget = (GplusLoginWidgetBuilder) findWidgetById("sign-in-with-gplus-widget", GplusLoginWidgetBuilder.class);
        if (fbLoginWidget != null) {
            fbLoginWidget.setCompletionListener(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException error) {
                    onLoginWidgetCompletion("Facebook", error);
                }});
        }
        if (gplusLoginWidget != null) {
            gplusLoginWidget.setCompletionListener(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException error) {
                    onLoginWidgetCompletion("Google+", error);
                }});
        }
    }

    @SuppressWarnings("deprecation")
    private void onLoginWidgetCompletion(final String pluginKeyName, RaveException error) {
        if (error == null) {
            doPostLogin(pluginKeyName);
        } else if (error instanceof RaveNoNetworkException) {
            // This one dialog is posted to the handler, while the other branches show theirs
            // directly on the calling thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
                }
            });
        } else if (error instanceof RaveCanceledException) {
            // User canceled - do nothing
        } else if (error instanceof RavePluginConfigurationException) {
            // Failed because plugin was incorrectly configured or missing
            showErrorAlertDialog(error.getLocalizedMessage());
        } else if (error.getErrorCode() == 442 || error.getErrorCode() == 445) {
            // Failed to link accounts
            showErrorAlertDialog(
                new BigFishDialogScene.DismissHandler() {
                    // After the account-link error is dismissed, the BigFish plugin is logged out
                    // and the scene still completes through doPostLogin with the provider that was
                    // being used.
                    public void onDismiss(boolean canceled) {
                        MidaLor.authenticationManager.getConnectPlugin("BigFish").logOut();
                        doPostLogin(pluginKeyName);
                    }
                },
                getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount")
            );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start allows exactly one post-login run.
        mPostLoginDone = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the authenticator while paused means a BigFish login started then gets no
        // credentials from this scene. The field text is saved to the statics so a rebuilt view or
        // a new instance can restore it.
        BFIDConnectPlugin plugin = (BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (plugin != null) {
            plugin.setAuthenticator(null);
        }
        if (mEmailField != null) {
            sEmail = mEmailField.getText().toString();
        }
        if (mPasswordField != null) {
            sPw = mPasswordField.getText().toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RaveLog.i(TAG, "onResume");
        // The authenticator uses the sEmail captured at tap time together with the password
        // field's current text, so the two are read at different moments.
        BFIDConnectPlugin plugin = (BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (plugin != null) {
            plugin.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
                @Override
                public void authenticate (final BFIDConnectPlugin.Authenticator.ResultHandler handler) {
                    // With no network the handler fails at once.
                    if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {
                        // First asks whether an account exists for the address and whether it has
                        // a password, then signs in only if both are true.
                        MidaLor.usersManager.checkThirdPartyAccountExists(sEmail, new RaveUsersManager.RaveAccountExistsListener() {
                            @Override
                            public void onComplete(boolean accountExists, boolean hasPassword, RaveException error) {
                                // A lookup error fails the handler with the server-unavailable
                                // text and shows the matching dialog.
                                if (error != null) {
                                    handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                    showServerUnavailableDialog();
                                } else {
                                    final String password = mPasswordField.getText().toString();
                                    // A missing account or one without a password fails the
                                    // handler only after the prompt is dismissed, and then opens
                                    // sign-up with the current email.
                                    if (accountExists == false || hasPassword == false) {
                                        showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                                            @Override
                                            public void onDismiss(boolean canceled) {
                                                handler.onFailed(getLocalizedString("RSPleaseCreatePrompt").toString());
                                                showSignUp();
                                            }
                                        }, getLocalizedString("RSPleaseCreatePrompt"));
                                    } else if (accountExists == true) {
                                        // The plugin is told the outcome through handler; this
                                        // scene only adds the dialogs.
                                        SusiAPI.getInstance().signIn(sEmail, password, new SignInListener() {
                                            @Override
                                            public void onResponse(SignInResponse response, SocketTimeoutException error) {
                                                // The progress display is dismissed on a
                                                // timeout or a missing response; the other
                                                // branches leave it to the plugin.
                                                if (error != null) {
                                                    MidaLor.getProgress().dismiss();
                                                    handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                                    showServerUnavailableDialog();
                                                } else if (response == null) {
                                                    MidaLor.getProgress().dismiss();
                                                    handler.onFailed(getLocalizedString("RSNoInternetConnectionErrorStr").toString());
                                                    showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
                                                } else if (response.success) {
                                                    // On success the token, email and user name from the
                                                    // response go to the plugin, which then completes
                                                    // loginWith.
                                                    handler.onAuthenticated(response.usertoken, response.useremail, response.username);
                                                } else {
                                                    // The handler receives the response's combined
                                                    // validation text, while the dialog lists the
                                                    // non-empty field messages. For example, if both
                                                    // email_login and pass carry text, the dialog shows
                                                    // two lines in that order.
                                                    handler.onFailed(response.getValidationText());
                                                    List<String> errorMessages = new ArrayList<String>();
                                                    if (response.email_login != null && !response.email_login.msg.isEmpty())
                                                        errorMessages.add(response.email_login.msg);
                                                    if (response.pass != null && !response.pass.msg.isEmpty())
                                                        errorMessages.add(response.pass.msg);
                                                    showErrorAlertDialog(errorMessages.toArray(new String[errorMessages.size()]));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else {
                        handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                        showServerUnavailableDialog();
                    }
                }
            });
        }
    }

    /**
     * Used in the log text when a listener callback throws.
     */
    protected String getSceneName() {
        return SCENE_NAME;
    }

    /**
     * The flag is set right after posting, so a second call before the runnable runs is ignored.
     * The runnable reports success, finishes the scene, then stores the plugin's last used email
     * so the next scene prefills it, and finally clears the password.
     */
    private void doPostLogin(final String pluginKeyName) {
        if (!mPostLoginDone) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RaveLoginScene.this.callbackSuccess(pluginKeyName, false);
                    RaveLoginScene.this.finish();
                    sEmail = BFIDConnectPlugin.getLastUsedEmailAddress();
                    clearPassword();
                }
            });
        }
        mPostLoginDone = true;
    }

    /**
     * Clears both the stored and the displayed password.
     */
    public void clearPassword() {
        sPw = "";
        mPasswordField.setText("");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        clearPassword();
        super.onDestroy();
    }

    /**
     * Stores the listener and registers a scene listener that reports only when no result was
     * delivered: a null error becomes RESULT_CANCELED and any other error becomes RESULT_ERROR.
     * Exceptions thrown by the listener are logged, not propagated.
     */
    public void setListener(final BigFishSignUpListener listener) {
        mSignUpListener = listener;
        Log.d(TAG, "setListener");
        setListener(new RaveSceneListener() {
            @Override
            public void onSceneComplete(boolean canceled, RaveException error) {
                Log.d(TAG, "onSceneComplete");
                if (!mCallbackDone && mSignUpListener != null) {
                    try {
                        mSignUpListener.onSceneComplete(error == null ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_ERROR, null, error);
                    } catch (Throwable t) {
                        RaveLog.e(TAG, "An error occurred inside the onSceneComplete() callback of " + listener.getClass().getName() + " listening to " + getSceneName(), t);
                    }
                }
            }
        });
    }
    @Deprecated
    public void setSignUpListener(BigFishSignUpListener listener) {
        setListener(listener);
    }

    /**
     * mCallbackDone is set before the listener runs, so the scene-complete report made last, as
     * not canceled, does not produce a second result. The listener gets no sign-up data and no
     * exception, and an exception it throws is logged.
     */
    protected void callbackSuccess(String pluginKeyName, boolean accountCreated) {
        mCallbackDone = true;
        if (mSignUpListener != null) {
            try {
                mSignUpListener.onSceneComplete(RaveCallbackResult.RESULT_SUCCESSFUL,
                        null, null);
            } catch (Throwable t) {
                RaveLog.e(TAG,
                        "An error occurred inside the onSceneComplete() callback of "
                                + mSignUpListener.getClass().getName()
                                + " listening to " + getSceneName(), t);
            }
        }
        callbackSceneComplete(false);
    }
}
