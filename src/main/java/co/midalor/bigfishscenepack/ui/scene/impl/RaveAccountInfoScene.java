/*
 * Shows and edits the current user's account: email, screen name, birthdate, profile picture and
 * three friend-connect toggles, with the layout built from an XML file and a CSS file. User edits
 * are held in mPendingFields and put the scene into pending-save mode, which swaps the close
 * button for save and cancel. updateLabels redraws the fields from the stored user and then
 * re-applies the pending values, with mIgnoreTextChanges muting the text watchers meanwhile.
 * Saving validates the input, pushes a RaveUserChanges, then uploads any pending picture and
 * refreshes the user before finishing. The scene observes the current user only between onResume
 * and onPause, and mCallbackDone records that the sign-up listener has been told, so onDestroy and
 * the scene listener skip their own report.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RaveAccountInfoScene extends ModalWindowScene implements RaveUsersManager.RaveCurrentUserObserver {
	/**
	 * Opaque ARGB text color applied to the email, screen name and birthday fields when they are
	 * filled from stored user data.
	 */
	private static final int TEXT_ENABLED_COLOR = 0xFF666666;

	private final static String TAG = RaveAccountInfoScene.class.getSimpleName();
	public final static String SCENE_NAME = "AccountInfo";

	private ViewGroup mRootView;
	private EditText mEmailEdit;
	private EditText mScreenNameEdit;
	private EditText mBirthdayEdit;
	private CharSequence mBirthdayHint;
	private Button mCancelButton;
	private Button mSaveButton;
	private Button mCloseButton;
	
	private EditProfilePictureWidget mProfilePictureWidget;

	private Map<String, RaveConnectFriendsController> mConnectControllers;
	private Map<String, RaveConnectFriendsWidget> mConnectWidgets;

	private TextView mLogoutButton;
	private String mLogoutButtonText;
	private Button mLoginButton;

	private BigFishSignUpListener mSignUpListener;
	/**
	 * Set once the sign-up listener has been notified; onDestroy and the setListener scene
	 * listener check it before reporting. Reset on every view creation.
	 */
	private boolean mCallbackDone = false;
	private boolean mShowFindFriendsOnClose;

	/**
	 * Kept across view recreation: onSceneViewCreated re-applies it to the freshly found buttons.
	 */
	private boolean mPendingSaveMode = false;
	/**
	 * True while updateLabels writes to the fields, so the text watchers and the birthday click
	 * handler do not treat those writes as user edits.
	 */
	private boolean mIgnoreTextChanges = false;

	private String mXmlFilename;

	/**
	 * The one pattern used both to show and to parse birthdates, so a shown date can be saved as
	 * it stands; for example 7 March 2010 becomes "03/07/10". The two-digit year is parsed by
	 * SimpleDateFormat into the century window around the current date.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());

	/**
	 * Unsaved edits keyed by "email", "screenName", "birthday" and "profilePicture" (a local file
	 * path); cleared only by cancel.
	 */
	private Map<String, String> mPendingFields;

	/**
	 * View parts of one connect widget: an on and an off icon and switch, of which onWidgetToggle
	 * shows only the pair matching the widget's state.
	 */
	protected static class ConnectWidgetComponents implements RaveConnectFriendsWidget.UIObserver {
		private ImageView mIconOn;
		private Button mSwitchOn;
		private ImageView mIconOff;
		private Button mSwitchOff;

		public ConnectWidgetComponents(View parentView) {
			// The four parts are looked up by their XML ids in the widget's own view; any that are
			// missing stay null.
			mIconOn = (ImageView) XMLSceneUtils.findXMLViewById(parentView, "icon-on");
			mIconOff = (ImageView) XMLSceneUtils.findXMLViewById(parentView, "icon-off");
			mSwitchOn = (Button) XMLSceneUtils.findXMLViewById(parentView, "switch-on");
			mSwitchOff = (Button) XMLSceneUtils.findXMLViewById(parentView, "switch-off");
		}

		public boolean isValid() {
			// Only the two icons are checked here.
			return mIconOn != null && mIconOff != null;
		}

		@Override
		public void onWidgetToggle(boolean isReady) {
			// isReady true shows the "on" icon and switch and hides the "off" pair; false does the
			// reverse.
			mIconOn.setVisibility(isReady ? View.VISIBLE : View.GONE);
			mIconOff.setVisibility(isReady ? View.GONE : View.VISIBLE);
			mSwitchOn.setVisibility(isReady ? View.VISIBLE : View.GONE);
			mSwitchOff.setVisibility(isReady ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Tap handlers and connect controllers are set up before any view exists, so the widgets found
	 * later in onSceneViewCreated can look up their controller by the same plugin key.
	 */
	public RaveAccountInfoScene(Activity activity) {
		super(activity);
		mXmlFilename = "AccountInfoScene.xml";
		addOnTapListeners();
		mPendingFields = new HashMap<String, String>();
		mConnectControllers = new HashMap<String, RaveConnectFriendsController>();
		addController("Facebook");
		addController("Google+");
		addController("Phonebook");
	}

	public void setXmlFilename(String xmlFilename) {
		mXmlFilename = xmlFilename;
	}

	@Override
	public void userChanged(Collection<String> changedKeys) {
		refreshControls();
	}

	/**
	 * One controller per plugin key. Its callback reacts only to no-network and
	 * plugin-configuration errors; a null result or any other exception shows nothing.
	 */
	private void addController(final String pluginKeyName) {
		RaveConnectFriendsController newController = new RaveConnectFriendsController(pluginKeyName);
		newController.setCallback(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if(exception instanceof RaveNoNetworkException) {
					showNoConnectionDialog();
				}
				else if(exception instanceof RavePluginConfigurationException) {
					showErrorAlertDialog(exception.getLocalizedMessage());
				}
			}
		});
		mConnectControllers.put(pluginKeyName, newController);
	}


	@Override
	protected String getXmlResourceFileName() {
		return mXmlFilename;
	}

	@Override
	protected String getCSSResourceFileName() {
		return "AccountScene.css";
	}

	/**
	 * Runs each time the scene view is built: it finds the views by XML id, wires the watchers and
	 * widgets, restores the pending-save mode, draws the fields and then asks the server for fresh
	 * user data.
	 */
	@Override
	public void onSceneViewCreated(final ViewGroup rootView) {
		// A new view means a new presentation, so the listener has not been told anything yet.
		mCallbackDone = false;
		mRootView = rootView;
		mEmailEdit = (EditText) findViewByXMLId("email-label");
		if (mEmailEdit != null) {
		    mEmailEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
		
		// The screen-name field is used without a null check here and in save, saveProfile and
		// updateLabels, so the layout must contain it.
		mScreenNameEdit = (EditText) findViewByXMLId("display-name-label");
		mScreenNameEdit.setInputType(mScreenNameEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mScreenNameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		mBirthdayEdit = (EditText) findViewByXMLId("birthday-label");
		// The layout's own hint is kept so allowPersonalization can restore it after swapping in
		// the "email required" hint.
		if (mBirthdayEdit != null)
			mBirthdayHint = mBirthdayEdit.getHint();

		mSaveButton = (Button) findViewByXMLId("save-button");
		mCancelButton = (Button) findViewByXMLId("cancel-button");
		mCloseButton = (Button) findViewByXMLId("close-button");
		generateDefaultImageStates(mSaveButton);
		generateDefaultImageStates(mCancelButton);

        mProfilePictureWidget = (EditProfilePictureWidget) findWidgetById("profile-picture-widget", EditProfilePictureWidget.class);
        if (mProfilePictureWidget != null) {
        	if (mProfilePictureWidget != null) {
	            mProfilePictureWidget.setSceneContext(this);
	            mProfilePictureWidget.setListener(new EditProfilePictureWidget.ProfilePictureListener() {
					@Override
					public void profilePictureSelected(String filePath) {
						// The picture is only recorded here; the upload happens in saveProfile
						// after the profile changes have been pushed successfully.
						mPendingFields.put("profilePicture", filePath);
						switchToPendingSaveMode(true);
						updateProfilePicture();
					}

					@Override
					public void onError(RaveException error) {
						if(error instanceof RaveNoNetworkException) {
							showNoConnectionDialog();
						}
						else if (error != null){
							showErrorAlertDialog(error.getMessages());
						}
					}
	            });
	        }
        }

		// Rebuilt for every view, because the widgets belong to the layout just created, while the
		// controllers live as long as the scene.
		mConnectWidgets = new HashMap<String, RaveConnectFriendsWidget>();
		addConnectWidget("Facebook", "facebook-connect-widget");
		addConnectWidget("Google+", "gplus-connect-widget");
		addConnectWidget("Phonebook", "phone-book-connect-widget");

		mLoginButton = (Button) findViewByXMLId("signin-button");
		mLogoutButton = (TextView) findViewByXMLId("signout-button");
		// The original logout text is kept as a template; updateLabels replaces its "{user}"
		// placeholder with the display name each time.
		mLogoutButtonText = mLogoutButton.getText().toString();
		if (mEmailEdit != null) {
			mEmailEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The focus check limits this to typing by the user, and mIgnoreTextChanges
					// covers programmatic writes from updateLabels.
					if (!mIgnoreTextChanges && mEmailEdit.hasFocus()) {
						// A valid email unlocks saving, the birthday and the add-picture controls;
						// an invalid one locks them again.
						allowPersonalization(BFIDConnectPlugin.isValidEmail(s.toString()));
						switchToPendingSaveMode(true);
						mPendingFields.put("email", s.toString());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		if (mScreenNameEdit != null) {
			mScreenNameEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (!mIgnoreTextChanges && mScreenNameEdit.hasFocus()) {
						String screenName = s.toString();
						// Accepted lengths are 4 to 16 characters: "abc" (3) disables saving,
						// "abcd" (4) enables it, and a 17-character name disables it.
						allowPersonalization(screenName.length() > 3 && screenName.length() < 17);
						switchToPendingSaveMode(true);
						mPendingFields.put("screenName", screenName);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
		if (mBirthdayEdit != null) {
			mBirthdayEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pending mode is entered on the tap itself, so save and cancel appear even if
					// the picker is dismissed without choosing a date.
					if (!mIgnoreTextChanges) {
						switchToPendingSaveMode(true);

						// The picker opens on today's month and day, ten years back.
						DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
								new DatePickerDialog.OnDateSetListener() {
									public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							            // DatePicker months are zero-based, as GregorianCalendar
							            // expects: year 2010, month 2, day 7 is shown as
							            // "03/07/10".
							            Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
										mBirthdayEdit.setText(mDateFormat.format(cal.getTime()));
										mPendingFields.put("birthday", mBirthdayEdit.getText().toString());
									}
								},
								Calendar.getInstance().get(Calendar.YEAR) - 10, Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance()
										.get(Calendar.DAY_OF_MONTH)
							);
						datePicker.show();
					}
				}
			});
			// Not focusable, so no keyboard opens; the date can be changed only through the
			// picker.
			mBirthdayEdit.setFocusable(false);
		}

		// Applies the stored mode to the new buttons; the first time round this hides save and
		// cancel and shows close.
		switchToPendingSaveMode(mPendingSaveMode);

		// Update UI
		updateLabels();
		updateProfilePicture();

		// Draws from cached data at once, then again when the server refresh completes, whether or
		// not it failed.
		MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException e) {
				updateLabels();
			}
		});
	}

	/**
	 * Widgets missing from the layout are skipped. The UI observer stays null when the widget has
	 * no built view, and each widget is registered under its plugin key for the toggle listeners.
	 */
	private void addConnectWidget(final String pluginKeyName, String widgetId) {
		RaveConnectFriendsWidget widget = (RaveConnectFriendsWidget) findWidgetById(widgetId, RaveConnectFriendsWidget.class);
		if (widget != null) {
			RaveConnectFriendsWidget.UIObserver uiObserver = null;
			View widgetView = widget.getBuildingResultResult().view;
			if (widgetView != null) {
				uiObserver = new ConnectWidgetComponents(widgetView);
			}
			widget.init(this, mConnectControllers.get(pluginKeyName), uiObserver);
			mConnectWidgets.put(pluginKeyName, widget);
		}
	}

	/**
	 * Binds the tap handler names to their listeners; the three toggle names map to the same
	 * plugin keys used for controllers and widgets.
	 */
	private void addOnTapListeners() {
		addOnTapListener("handleSignOut", getLogoutListener());
		addOnTapListener("handleSignIn", getLoginListener());
		addOnTapListener("toggleFacebook", getWidgetToggleListener("Facebook"));
		addOnTapListener("toggleGPlus", getWidgetToggleListener("Google+"));
		addOnTapListener("togglePhoneBook", getWidgetToggleListener("Phonebook"));
		addOnTapListener("handleCancel", getCancelListener());
		addOnTapListener("handleSave", getSaveListener());
	}

	protected View.OnClickListener getCancelListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		};
	}

	protected View.OnClickListener getSaveListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		};
	}

	/**
	 * With unsaved edits, back discards them and keeps the scene open; otherwise it closes the
	 * scene.
	 */
	@Override
	public void onBackPressed() {
		if (mPendingSaveMode) {
			cancel();
		} else {
			finish();
		}
	}

	/**
	 * Pending mode shows save and cancel in place of close; leaving it does the reverse.
	 */
	private void switchToPendingSaveMode(boolean onOff) {
		mPendingSaveMode = onOff;
		if (onOff) {
			mSaveButton.setVisibility(View.VISIBLE);
			mCancelButton.setVisibility(View.VISIBLE);
			mCloseButton.setVisibility(View.GONE);
		} else {
			mSaveButton.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Gates saving, the birthday field and the add-picture controls together. When disabled, the
	 * birthday hint becomes the localized "Email required to unlock" text.
	 */
	private void allowPersonalization(boolean enabled) {
		mSaveButton.setEnabled(enabled);
		CharSequence emailRequiredHintText = getLocalizedString("Email required to unlock");
		if (mBirthdayEdit != null) {
			mBirthdayEdit.setEnabled(enabled);
			if (enabled)
				mBirthdayEdit.setHint(mBirthdayHint);
			else
				mBirthdayEdit.setHint(emailRequiredHintText);
		}
		setAddPictureVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Locks save and cancel while a profile push is in flight so it cannot be started twice or
	 * abandoned midway.
	 */
	private void switchToUpdatePending(boolean onOff) {
		mSaveButton.setEnabled(!onOff);
		mCancelButton.setEnabled(!onOff);
	}

	private void save() {
		// The network check comes first; offline, nothing is validated and only the no-connection
		// dialog appears.
		if(MidaLor.isNetworkAvailable(getActivity())) {
			RaveUser user = MidaLor.usersManager.getCurrent();
			String newScreenName = mScreenNameEdit.getText().toString().trim();
			String newEmailAddress = null;
			if (mEmailEdit != null) {
				newEmailAddress = mEmailEdit.getText().toString();
			}
			String newBirthdate = null;
			if (mBirthdayEdit != null) {
				newBirthdate = mBirthdayEdit.getText().toString();
			}

			// A guest who entered nothing has nothing to save
			if (user.isGuest() && newScreenName.isEmpty()
					&& (newEmailAddress != null && newEmailAddress.isEmpty())
					&& (newBirthdate != null && newBirthdate.isEmpty())) {
				finish();
				return;
			} else if ((newScreenName.length() > 0 && newScreenName.length() < 4) || newScreenName.length() > 16) {
				showErrorAlertDialog(getLocalizedString("RSScreenNameLengthErrorStr"));
			} else {
				saveProfile();
			}
		}
		else {
			showNoConnectionDialog();
		}
	}

	// When user selects save button from scene
	private void saveProfile() {
		// Builds one RaveUserChanges from the fields and pushes it. Only after that succeeds is a
		// pending picture uploaded and the user reloaded, so a failed push leaves the picture
		// unsent.
		RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
		RaveUser user = MidaLor.getCurrentUser();
		String newScreenName = mScreenNameEdit.getText().toString().trim();
		String newEmailAddress = null;
		if (mEmailEdit != null) {
			newEmailAddress = mEmailEdit.getText().toString();
		}
		String newBirthdate = null;
		if (mBirthdayEdit != null) {
			newBirthdate = mBirthdayEdit.getText().toString();
		}

		if (!newScreenName.equals("")) {
			// A blank screen name leaves the display name out of the changes, so the stored one is
			// kept.
			changes.setDisplayName(newScreenName);
		}

		// with no email, always update the email address and sync the display name.
		if ((user.getEmail() == null || user.getEmail().isEmpty()) && newEmailAddress != null
				&& !newEmailAddress.isEmpty()) {
			changes.setEmail(newEmailAddress);

			// When the user has no display name, or the field was left blank, one is derived from
			// the new email instead, if the helper yields one.
			if (user.getDisplayName() == null || "".equals(user.getDisplayName()) || "".equals(newScreenName)) {
				String emailScreenName = BigFishScenePack.getDisplayNameFromEmail(newEmailAddress);
				if (emailScreenName != null)
					changes.setDisplayName(emailScreenName);
			}
		}
		
		if (newBirthdate != null && !newBirthdate.isEmpty()) {
			try {
				// For a SimpleDateFormat, parseObject returns a Date. An entry such as "3/7/2010"
				// also parses, because the numeric fields accept other widths.
				changes.setBirthdate((Date) mDateFormat.parseObject(newBirthdate));
			} catch (ParseException e) {
				showErrorAlertDialog("Please input birthdate in MM/DD/YY format");
				revertUser();
				// onResume re-reads the stored user into the fields and reloads it from the
				// server.
				onResume();
				return;
			}
		}
		else {
			// An empty birthday field clears the stored birthdate rather than leaving it
			// unchanged.
			changes.setBirthdate(null);
		}

		switchToUpdatePending(true);

		// Dismissed at the start of the push callback, before any error dialog is shown.
		MidaLor.getProgress().show("Saving Profile", null);

		MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException error) {
				MidaLor.getProgress().dismiss();
				switchToUpdatePending(false);

				if (error != null) {

					if (error instanceof RaveNoNetworkException) {
						showNoConnectionDialog();
					} else if (error.getErrorCode() == 440) {

						// Detect a non-unique email from the error messages
						boolean handled = false;
						for (String message : error.getMessages()) {
							if (message.contains("email")) {
								showErrorAlertDialog(getLocalizedString("RSEmailNotUnique"));
								handled = true;
								break;
							}
						}

						if (!handled) {
							showErrorAlertDialog(error.getLocalizedMessage());
						}
					} else {
						showErrorAlertDialog(error.getLocalizedMessage());
					}
					revertUser();
				} else {
					// On success, pending mode and pending fields are not cleared here; the scene
					// is finished by finishFlow instead.
					if (mPendingFields.containsKey("profilePicture")) {
						MidaLor.getProgress().show("Uploading Profile Picture", null);
						mProfilePictureWidget.uploadPhoto(mPendingFields.get("profilePicture"),
								new RaveCompletionListener() {
									public void onComplete(RaveException exception) {
										if (exception != null) {
											// On an upload failure the scene stays open with its
											// pending fields, so the user can try saving again.
											MidaLor.getProgress().dismiss();
											if (exception instanceof RaveNoNetworkException) {
												showNoConnectionDialog();
											} else {
												showErrorAlertDialog(exception.getLocalizedMessage());
											}
										}
										else {
											MidaLor.getProgress().setMessage("Updating Profile");
											// The user is reloaded so the new picture URL is known
											// before updateProfilePicture and finishFlow run.
											MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
												@Override
												public void onComplete(RaveException e) {
													MidaLor.getProgress().dismiss();
													if (e == null) {
														updateProfilePicture();
														finishFlow();
													} else if (e instanceof RaveNoNetworkException) {
														showNoConnectionDialog();
													} else {
														showErrorAlertDialog(e.getLocalizedMessage());
													}
												}
											});
										}
									}
								});
					} else {
						finishFlow();
					}
				}
			}
		});
	}

	/**
	 * Reports a non-canceled completion to the sign-up listener and closes the scene.
	 */
	private void finishFlow() {
		if (mShowFindFriendsOnClose) {
			doCallback(false, false);
		} else {
			doCallback(false, false);
		}
		finish();
	}

	private void revertUser() {
	}

	/**
	 * Drops every unsaved edit and redraws from the stored user. The picture is redrawn only if a
	 * pending local one was being shown, and focus and keyboard are cleared so the watchers stop
	 * treating the field as being edited.
	 */
	private void cancel() {
		switchToPendingSaveMode(false);
		mShowFindFriendsOnClose = false;
		boolean refreshProfilePic = mPendingFields.containsKey("profilePicture");
		mPendingFields.clear();
		updateLabels();
		if (refreshProfilePic) {
			updateProfilePicture();
		}
		clearFocus();
		closeSoftKeyboard();
	}

	/**
	 * Opens the login scene and forwards its result to this scene's listener, marking the callback
	 * as done so onDestroy does not report again; the scene closes itself only on a successful
	 * login.
	 */
	private View.OnClickListener getLoginListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(MidaLor.isNetworkAvailable(getActivity())) {
					RaveLoginScene loginScene = new RaveLoginScene(getActivity());
					loginScene.setListener(new BigFishSignUpListener() {
						@Override
						public void onSceneComplete(RaveCallbackResult res, BigFishSignUpData data, RaveException error) {
							if (mSignUpListener != null) {
								mCallbackDone = true;
								mSignUpListener.onSceneComplete(res, data, error);
							}
							if (res == RaveCallbackResult.RESULT_SUCCESSFUL) {
								finish(false);
							}
						}
					});

					loginScene.show();
				}
				else {
					// Offline, this path shows the server-unavailable dialog, not the
					// no-connection one used elsewhere.
					showServerUnavailableDialog();
				}
			}
		};
	}

	/**
	 * Does nothing unless logged in. The listener is told of a non-canceled completion with reset
	 * true and the scene is closed even if logout failed, in which case only a toast is shown.
	 */
	private View.OnClickListener getLogoutListener() {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				if (MidaLor.isLoggedIn()) {
				    MidaLor.getProgress().show("Disconnecting...", null);
					MidaLor.logOut(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException ex) {
						    MidaLor.getProgress().dismiss();
							if (ex != null) {
								Toast.makeText(v.getContext(), getLocalizedString("Error logging out"),
										Toast.LENGTH_SHORT).show();
							}
							doCallback(false, true);
							finish();
						}
					});
				}
			}
		};
	}

	/**
	 * The widget is looked up when tapped, since mConnectWidgets is rebuilt with each new view.
	 */
	private View.OnClickListener getWidgetToggleListener(final String pluginKeyName) {
		return new View.OnClickListener() {
			public void onClick(View v) {
			    if (MidaLor.isNetworkAvailable(getActivity())) {
    				RaveConnectFriendsWidget connectFriendsWidget = mConnectWidgets.get(pluginKeyName);
    				connectFriendsWidget.toggle();
			    }
			    else {
			        showNoConnectionDialog();
			    }
			}
		};
	}

	/**
	 * If no path has told the listener yet, the scene reports a non-canceled completion as it is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!mCallbackDone) {
			callbackSceneComplete(false);
		}
	}

	/**
	 * Registers for user changes, which call userChanged and refreshControls, then redraws and
	 * asks the server for fresh data.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MidaLor.usersManager.addCurrentUserObserver(this);
		refreshControls();
		updateUserInfo();
	}

	@Override
	public void onPause() {
		RaveLog.i(TAG, "onPause");
		super.onPause();
		// Pairs with the registration in onResume.
		MidaLor.usersManager.removeCurrentUserObserver(this);
		// The BigFish plugin's authenticator is cleared while the scene is paused.
		BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		if (plugin != null) {
			plugin.setAuthenticator(null);
		}
	}

	private void updateUserInfo() {
		// Posted to the UI thread because it changes views and the progress display.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (MidaLor.isLoggedIn()) {
				    
					// Force a status update
					if (!isFinished() && (MidaLor.getCurrentUser() == null || !MidaLor.getCurrentUser().isGuest())) {
					    // Only show progress bar if we are sure we have an internet connection
					    if (MidaLor.isNetworkAvailable(getActivity())) {
				            MidaLor.getProgress().show("Getting user info", new RaveProgressDisplay.CancelHandler() {
				                
				                @Override
				                public void onCancel() {
				                    
				                }
				            });
        				}
					}
					MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException ex) {
						    MidaLor.getProgress().dismiss();
						    if (ex != null) {
						        RaveLog.e(TAG, "Error - " + ex.getMessage(), ex);
						    }	
						    else {
						        refreshControls();
						    }
						}
					});
					// With a network, the controls are redrawn from cached data at once rather
					// than waiting for the refresh.
					if(MidaLor.isNetworkAvailable(getActivity())) {
						refreshControls();
					}
				} else {
					// Logged out, only the labels are redrawn; this also switches the buttons to
					// the sign-in state.
					updateLabels();
				}
			}
		});
	}

	private void refreshControls() {
		updateLabels();
		updateProfilePicture();
	}

	/**
	 * Stored values are written first and pending edits laid over them, so a refresh triggered by
	 * userChanged does not wipe what the user has typed.
	 */
	public void updateLabels() {
		String email = null;
		String displayName = null;
		Date birthdate = null;
		mIgnoreTextChanges = true;

		RaveUser user = MidaLor.getCurrentUser();
		if (user != null) {
			if (mEmailEdit != null) {
				// The email can be entered only while the user has none; once stored it is locked.
				// With no current user it is locked too.
				if (user.getEmail() == null || "".equals(user.getEmail())) {
					mEmailEdit.setEnabled(true);
				} else {
					mEmailEdit.setEnabled(false);
				}
			}

			// Guests get blank email, name and birthday even though their stored values may exist.
			if (!user.isGuest()) {
				email = user.getEmail();
				displayName = user.getDisplayName();
				user.getThirdPartyId();
				birthdate = user.getBirthdate();
			}
		} else if (mEmailEdit != null) {
			mEmailEdit.setEnabled(false);
		}

		if (mEmailEdit != null) {
			if (email == null || email.isEmpty()) {
				mEmailEdit.setText("");
			} else {
				mEmailEdit.setText(email);
				mEmailEdit.setTextColor(TEXT_ENABLED_COLOR);
			}
		}

		if (displayName == null || displayName.isEmpty()) {
			mScreenNameEdit.setText("");
		} else {
			mScreenNameEdit.setText(displayName);
			mScreenNameEdit.setTextColor(TEXT_ENABLED_COLOR);
		}

		if (birthdate != null && mBirthdayEdit != null) {
			mBirthdayEdit.setText(formatBirthDate(birthdate));
			mBirthdayEdit.setTextColor(TEXT_ENABLED_COLOR);
		} else if (mBirthdayEdit != null) {
			mBirthdayEdit.setText("");
		}

		// Pending values win over stored ones and also feed the personalization check and the
		// logout text below.
		if (mPendingFields.get("email") != null && mEmailEdit != null) {
			email = mPendingFields.get("email");
			mEmailEdit.setText(email);
		}

		if (mPendingFields.get("screenName") != null) {
			displayName = mPendingFields.get("screenName");
			mScreenNameEdit.setText(displayName);
		}

		if (mPendingFields.get("birthday") != null && mBirthdayEdit != null) {
			mBirthdayEdit.setText(mPendingFields.get("birthday"));
		}

		setLoggedInState(MidaLor.isAuthenticated());
		int screenNameLength = 0;
		if (displayName != null) {
			// Builds the logout text from the "{user}" template, for example the display name
			// "Sam" in place of the placeholder.
			mLogoutButton.setText(mLogoutButtonText.replace("{user}", displayName));
			screenNameLength = displayName.length();
		}
		// Personalization is unlocked by a valid email or a name of 4 to 16 characters, the same
		// rules the watchers apply while typing.
		allowPersonalization(BFIDConnectPlugin.isValidEmail(email) || (screenNameLength > 3 && screenNameLength < 17));
		
		// Re-enabled only at the end, after every programmatic setText above.
		mIgnoreTextChanges = false;
	}

	private String formatBirthDate(Date birthDate) {
		// Shown with mDateFormat, the pattern saveProfile parses, so saving keeps the date.
		return mDateFormat.format(birthDate);
	}

	private void setLoggedInState(boolean isLoggedIn) {
		RaveLog.i(TAG, "setLoggedInState - " + (isLoggedIn ? "LOGGED IN" : "NOT LOGGED IN"));
		// Exactly one of the sign-in and sign-out buttons is visible.
		mLoginButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		mLogoutButton.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
	}

	private void updateProfilePicture() {
		if (!isFinished() && mProfilePictureWidget != null) {
			ImageView imageView = (ImageView) XMLSceneUtils.findXMLViewById(
					mProfilePictureWidget.getBuildingResultResult().view,
					"primary-profile-picture-view");

			String pictureUrl = null;
			if (mPendingFields.containsKey("profilePicture")) {
				pictureUrl = "file://" + mPendingFields.get("profilePicture");
			}
			if (pictureUrl == null && MidaLor.getCurrentUser() != null) {
				pictureUrl = MidaLor.getCurrentUser().getPictureURL();
			}
			if (pictureUrl != null && !pictureUrl.isEmpty()) {
				ImageLoader.getInstance().displayImage(pictureUrl, imageView);
				setAddPictureVisibility(View.VISIBLE);
			} else {
				int visibility = View.GONE;
				// No picture available, show the default icon
				imageView.setImageBitmap(RaveAssetsContext.getInstance().getImage(getContext(), "Images/profile_icon.png"));
				// With no picture, the add-picture controls appear only for a non-guest whose
				// stored email is valid.
				RaveUser user = MidaLor.getCurrentUser();
				if (user != null && !user.isGuest()) {
					String email = user.getEmail();
					if (BFIDConnectPlugin.isValidEmail(email)) {
						visibility = View.VISIBLE;
					}
				}
				setAddPictureVisibility(visibility);
			}
		}
	}

	/**
	 * The plus icon and the add-picture button are looked up by XML id each time; either one may
	 * be missing from the layout.
	 */
	private void setAddPictureVisibility(int visibility) {
		if (mProfilePictureWidget != null) {
			// Hide/show plus icon
			ImageView imageView = (ImageView) XMLSceneUtils.findXMLViewById(
					mProfilePictureWidget.getBuildingResultResult().view,
					"add-picture-image");
			if (imageView != null) {
				imageView.setVisibility(visibility);
			}
			
			// Hide/show add picture button
			Button pictureButton = (Button) XMLSceneUtils.findXMLViewById(
					mProfilePictureWidget.getBuildingResultResult().view,
					"add-picture-button");
			if (pictureButton != null) {
				pictureButton.setVisibility(visibility);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forward the result to the profile picture widget directly
		if (mProfilePictureWidget != null) {
			mProfilePictureWidget.onActivityResult(requestCode, resultCode, data);
		}
		// The widget gets the result before the base scene does.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the sign-up listener and installs a scene listener that turns the scene's result into
	 * a RaveCallbackResult: canceled takes priority over an error, and anything else counts as
	 * success. It reports only if nothing has been reported yet, and exceptions thrown by the
	 * listener are logged rather than propagated.
	 */
	public void setListener(BigFishSignUpListener listener) {
		mSignUpListener = listener;
		setListener(new RaveSceneListener() {
			@Override
			public void onSceneComplete(boolean canceled, RaveException error) {
				if (!mCallbackDone && mSignUpListener != null) {
					try {
						RaveCallbackResult result;
						if (canceled) {
							result = RaveCallbackResult.RESULT_CANCELED;
						}
						else if (error != null) {
							result = RaveCallbackResult.RESULT_ERROR;
						}
						else {
							result = RaveCallbackResult.RESULT_SUCCESSFUL;
						}
						mSignUpListener.onSceneComplete(result, null, error);
					} catch (Throwable t) {
						RaveLog.e(TAG, "There was an error in the callback", t);
					}
					mCallbackDone = true;
				}
			}
		});
	}

	@Deprecated
	public void setSignUpListener(BigFishSignUpListener listener) {
		setListener(listener);
	}
	
	/**
	 * The flag is set before calling out, so the scene listener from setListener, which checks it,
	 * does not report a second time. Listener exceptions are logged, and the base scene's
	 * completion still runs.
	 */
	protected void doCallback(boolean canceled, boolean reset) {
		mCallbackDone = true;
		if (mSignUpListener != null) {
			try {
				mSignUpListener.onSceneComplete(canceled ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
			} catch (Throwable t) {
				RaveLog.e(TAG, "There was an error in the callback", t);
			}
		}		
		callbackSceneComplete(canceled);
	}	
}
