/*
 * Shows the account screen for the current user: plan and trial state, purchase buttons, sync and
 * reload controls, cloud imports, email verification, username and password changes, two-factor
 * setup and logout. onCreate takes UserProfileViewModel as the presenter and a billing view model,
 * both scoped to the activity. onCreateView then inflates the layout, picks theme colours and
 * wires every section. The presenter calls back through the UserProfileView methods, and each show
 * method resets the shared subscription views and rebinds the sync and reload clicks. Sync state
 * comes from a LiveData held by AppController and from service callbacks, which reach the
 * presenter only while the fragment is resumed.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.Snackbar;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.app.AppController;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.app.changepassword.LogoutNavigator;
import com.server.auditor.ssh.client.billing.BillingInfo;
import com.server.auditor.ssh.client.billing.PremiumViewModel;
import com.server.auditor.ssh.client.contract.SubscriptionView;
import com.server.auditor.ssh.client.fragments.userprofile.dialogs.UserInfoPresenter;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.models.Student;
import com.server.auditor.ssh.client.models.Teacher;
import com.server.auditor.ssh.client.models.TeamManager;
import com.server.auditor.ssh.client.models.TeamMember;
import com.server.auditor.ssh.client.navigation.TrialExpiredNavigator;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.UnsyncedLogoutActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.ui.base.BaseFragment;
import com.server.auditor.ssh.client.ui.base.ViewDecorator;
import com.server.auditor.ssh.client.utils.DateUtils;
import com.server.auditor.ssh.client.utils.EmailValidator;
import com.server.auditor.ssh.client.utils.NetworkStateChecker;
import com.server.auditor.ssh.client.utils.SnackbarUtils;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.analytics.CloudImportManager;
import com.server.auditor.ssh.client.utils.analytics.types.CloudProvider;
import com.server.auditor.ssh.client.utils.dialogs.DialogBuilderHelper;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import kotlin.Unit;

/**
 * Plays three roles at once: the view the presenter drives, a SubscriptionView, and a receiver
 * that the sync service helper calls back while the fragment is between onResume and onPause.
 */
public class UserProfileFragment extends BaseFragment implements SubscriptionView, SyncCallbackResultReceiver, UserProfilePresenter.UserProfileView {

    /**
     * Copied from AppController in onCreateView. Value 0, value 1 and any other value each select
     * a different pair of text colour resources.
     */
    private int theme;
    /**
     * Holds a colour resource id, not a colour value. setReloadEnabled and setRestoreEnabled
     * resolve it through ContextCompat.getColor each time they are called.
     */
    private int textColorRes;
    /**
     * The disabled counterpart of textColorRes. initOnboardingClicks also uses it to grey out rows
     * that lead to onboarding instead of the real action.
     */
    private int disabledTextColorRes;

    private TextView premiumTitleView;
    private TextView saveTitleView;

    private TextView todayTextView;

    private LinearLayout monthlyButton;
    private LinearLayout yearlyButton;
    private ConstraintLayout buySubscriptionLayout;
    private TextView monthlyPriceView;
    private TextView yearlyPriceView;

    private TextView syncNowView;
    private TextView linkToAccountView;
    private LinearLayout syncLayout;
    private TextView reloadButton;
    private ProgressBar subscriptionProgress;
    private TextView syncTimeView;

    private LayoutInflater layoutInflater;
    private LinearLayout twoFactorLayout;
    private TextView twoFactorStatus;

    private TextView manageLinkView;

    private View rootView;
    private TextView restoreSubscriptionView;
    private TextView renewalInfoTitle;

    private ConstraintLayout teamTrialInfoLayout;
    private ConstraintLayout managerUserLayout;
    private TextView managerInfoView;

    /**
     * Replaced each time a progress dialog is shown. onPause, showTwoFactorSetup,
     * showTwoFactorMethodPicker and onTwoFactorRequestFinished dismiss whichever instance was
     * stored last.
     */
    private ProgressDialogHelper progressDialog;
    /**
     * Built once in onCreateView by createPasswordRequestDialog. After that it is only shown,
     * cancelled and cleared, never rebuilt.
     */
    private AlertDialog passwordDialog;
    private MaterialEditText passwordEditText;
    private ProgressBar passwordProgress;
    private UserProfilePresenter presenter;
    private UserInfoPresenter userInfoPresenter;

    /**
     * Taken from the activity's ViewModelProvider, so the activity and this fragment share the
     * same billing LiveData.
     */
    private UserProfileActivity.BillingViewModel userProfileViewModel;
    /**
     * Read once when the fragment object is constructed. Sync flags and the last sync time are
     * read from it on demand, so later writes are still seen.
     */
    private AppPreferences preferences = AppController.getInstance().getPreferences();
    /**
     * Stops the team paths from opening the trial-expired screen more than once. It stores what
     * openIfNeeded returned, so a false result lets a later call try again.
     */
    private boolean trialScreenOpened = false;

    private View passwordDialogView;

    /**
     * Builds the two-factor password dialog but does not show it. Both buttons get null listeners
     * here. showPasswordDialog replaces the click listeners on the button views after show, so
     * pressing them no longer closes the dialog by default and it stays open while the password is
     * checked.
     */
    private void createPasswordRequestDialog() {
        passwordDialogView = layoutInflater.inflate(R.layout.request_password_before_2fa_dialog, null);
        passwordEditText = passwordDialogView.findViewById(R.id.editTextRequestPasswordDialog);
        passwordProgress = passwordDialogView.findViewById(R.id.progress);
        TextView descTextView = passwordDialogView.findViewById(R.id.description);
        // Html.fromHtml lets the string resource carry markup that is rendered in the description.
        descTextView.setText(Html.fromHtml(getActivity().getString(R.string.two_factor_dialog_password_request_message)));

        Context context = getActivity();
        passwordDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.two_factor_dialog_password_request_title))
                .setPositiveButton(R.string.continue_title, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        passwordDialog.setView(passwordDialogView);
        // Back press and outside touches are ignored, so the dialog closes only through
        // onPasswordCancelClicked or closePasswordDialog.
        passwordDialog.setCancelable(false);
        passwordDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Hides the button for users who are not authorized. refreshSubscriptionViews calls this
     * again, so the button follows login changes while the view exists.
     */
    private void initChangePasswordButton(View rootView) {
        TextView changePasswordButton = rootView.findViewById(R.id.buttonChangePassword);
        if (AppController.getInstance().isAuthorized()) {
            changePasswordButton.setVisibility(View.VISIBLE);
            changePasswordButton.setOnClickListener(this::onChangePasswordClicked);
        } else {
            changePasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null and false are ignored. Only true hides the buy section, and hideSubscriptionSection
     * then puts the real sync, reload and import handlers back.
     */
    private void onPremiumStateChanged(Boolean state) {
        if (state != null && state) {
            hideSubscriptionSection();
        }
    }

    private void initAwsImportButton(View rootView) {
        rootView.findViewById(R.id.importAWSLinLay)
                .setOnClickListener(this::onAwsImportClicked);
    }

    private void initDigitalOceanImportButton(View rootView) {
        rootView.findViewById(R.id.importDigitalOceanLinLay)
                .setOnClickListener(this::onDigitalOceanImportClicked);
    }

    /**
     * A checked box stores the preference to sync keys and passwords, sends a fresh SASettings and
     * marks every sync table as failed, all before the reload. The same box decides the reload's
     * useLocal flag. The negative button closes the dialog and gives both buttons back their state.
     */
    private void onReloadConfirmed(CheckBox checkBox, DialogInterface dialog, int which) {
        // For any button other than positive, the sync time is redrawn from the current LiveData
        // value. That redraw restores the enabled state that onReloadClicked took away.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (checkBox.isChecked()) {
                preferences.edit().putBoolean("use_sync_keys_and_passwords", true).apply();
                AppComponents.getInstance().getSyncServiceHelper().putSettings(new SASettings());
                AppComponents.getInstance().getTableUpdateTracker().markTableAsUpdateFailed(AppController.getInstance().getSyncTables());
            }
            reloadAllData(checkBox.isChecked());
        } else {
            updateSyncTime(AppController.getInstance().getSyncInProgress().getValue());
        }
        dialog.cancel();
        dialog.dismiss();
    }

    /**
     * Called from onCreate. It copies the persisted flag into the LiveData, so the sync time view
     * and the null checks in onReloadClicked and startFullSyncIfNeeded see a value before any
     * service callback arrives.
     */
    private void restoreSyncState() {
        boolean isSyncing = preferences.getBoolean("sync_in_progress", false);
        AppController.getInstance().getSyncInProgress().setValue(isSyncing);
    }

    private void initLogoutButton(View rootView) {
        TextView logoutButton = rootView.findViewById(R.id.buttonLogout);
        logoutButton.setOnClickListener(this::onLogoutClicked);
    }

    /**
     * Fetches the profile only when the network check reports the device online and no sync is
     * flagged in preferences. This keeps the fetch from overlapping a running sync.
     */
    private Unit onNetworkStateChecked(Boolean isOnline) {
        if (isOnline && !preferences.getBoolean("sync_in_progress", false)) {
            AppComponents.getInstance().getSyncServiceHelper().getUserProfile();
        }
        // Returns null for the Unit result that the Kotlin-typed callback of
        // NetworkStateChecker.check expects.
        return null;
    }

    private void initTitleViews(View rootView) {
        premiumTitleView = rootView.findViewById(R.id.premium_title);
        saveTitleView = rootView.findViewById(R.id.save_title);
    }

    private void initReloadButton(View rootView) {
        reloadButton = rootView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(this::onReloadClicked);
    }

    /**
     * Does nothing unless billing info exists and reports ready. With no purchase token and a
     * non-empty monthly SKU it starts the purchase. With a token it shows the already-purchased
     * snackbar. With no token and an empty SKU it stays silent.
     */
    private void onMonthlyPurchaseClicked(BillingInfo billingInfo, View v) {
        boolean buttonEnabled = billingInfo != null && billingInfo.isReady();

        if (buttonEnabled) {
            if (TextUtils.isEmpty(billingInfo.getPurchaseToken()) && !TextUtils.isEmpty(billingInfo.getSku("monthly"))) {
                billingInfo.purchase("monthly");
            } else if (!TextUtils.isEmpty(billingInfo.getPurchaseToken())) {
                SnackbarUtils.make(getActivity(), rootView, R.string.subscription_purchased_already, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The click goes to onSyncClicked. The show methods may later replace it with an onboarding
     * listener, and hideSubscriptionSection restores it.
     */
    private void initSyncLayout(View rootView) {
        syncLayout = rootView.findViewById(R.id.syncLinLay);
        syncNowView = syncLayout.findViewById(R.id.sync_now_view);
        syncLayout.setOnClickListener(this::onSyncClicked);
    }

    /**
     * The branches differ from the monthly handler. The already-purchased snackbar is checked even
     * when billing is not ready, and it appears whenever a purchase token exists and the purchase
     * branch did not run.
     */
    private void onYearlyPurchaseClicked(BillingInfo billingInfo, View v) {
        boolean buttonEnabled = billingInfo != null && billingInfo.isReady();

        if (buttonEnabled && TextUtils.isEmpty(billingInfo.getPurchaseToken()) && !TextUtils.isEmpty(billingInfo.getSku("yearly"))) {
            billingInfo.purchase("yearly");
        } else if (!TextUtils.isEmpty(billingInfo.getPurchaseToken())) {
            SnackbarUtils.make(getActivity(), rootView, R.string.subscription_purchased_already, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The observer is tied to the view lifecycle, so it stops when the view is destroyed. Each
     * emitted sync flag redraws the text and the enabled state of the sync and reload controls.
     */
    private void initSyncTimeView(View rootView) {
        syncTimeView = rootView.findViewById(R.id.syncTimeTextView);
        AppController.getInstance().getSyncInProgress().observe(getViewLifecycleOwner(),
                b -> updateSyncTime(b));
    }

    /**
     * When the email is verified the layout is disabled, and a disabled view does not deliver
     * clicks. The listener set below then fires only for unverified accounts. The change-username
     * button is wired here too, so refreshSubscriptionViews rebinds it as well.
     */
    private void initEmailVerification(View rootView) {
        View layout  = rootView.findViewById(R.id.verifyEmailLayout);
        TextView verifiedText = rootView.findViewById(R.id.verifyEmail);

        if (AppController.getInstance().isEmailVerified()) {
            verifiedText.setText(R.string.verified);
            layout.setEnabled(false);
        } else {
            verifiedText.setText(R.string.not_verified);
            layout.setEnabled(true);
        }

        layout.setOnClickListener(view -> onEmailVerifyClicked(view));

        TextView changeUsernameButton = rootView.findViewById(R.id.buttonChangeUsername);
        changeUsernameButton.setOnClickListener(view -> onChangeUsernameClicked(view));
    }

    /**
     * Passes the empty-password message and a non-empty predicate to the validator, and returns
     * its verdict.
     */
    private boolean isPasswordNotEmpty(FieldValidator passwordFieldValidator) {
        return passwordFieldValidator.validate(R.string.error_empty_password, x -> !TextUtils.isEmpty(x));
    }

    /**
     * The first validator checks the email format (see isEmailFieldValid) and the second checks
     * that the password is not empty. Both must pass, and both texts must be non-null, before the
     * request is sent.
     */
    private void onChangeUsernameConfirmed(FieldValidator emailFieldValidator, FieldValidator passwordFieldValidator, MaterialEditText emailEditText, MaterialEditText passwordEditText, AlertDialog emailUpdateDialog, View view) {
        if (isEmailFieldValid(emailFieldValidator) && isPasswordNotEmpty(passwordFieldValidator)) {
            CharSequence newEmail = emailEditText.getText();
            CharSequence password = passwordEditText.getText();

            // The dialog is dismissed only on this path. Any validation failure leaves it open,
            // because the positive button's default close was replaced in
            // showChangeUsernameDialog.
            if (newEmail != null && password != null) {
                presenter.changeUsername(newEmail.toString(), password.toString());
                emailUpdateDialog.dismiss();
            }
        }
    }

    /**
     * The item's click goes to the presenter. The status text is filled separately by
     * updateTwoFactorStatus from a preference flag.
     */
    private void init2faItem(View rootView) {
        twoFactorStatus = rootView.findViewById(R.id.user_2fa_status);
        twoFactorLayout = rootView.findViewById(R.id.user_2fa_layout_item);
        twoFactorLayout.setOnClickListener(this::onTwoFactorClicked);
    }

    /**
     * Each onboarding handler below opens OnboardingActivity with a feature constant. The
     * sync-related ones pass FEATURE_SYNC and differ only in which plan state wired them. The AWS
     * and DigitalOcean ones pass their own import features.
     */
    private void onFreeSyncBannerClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
    }

    private void onSyncLayoutOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
    }

    /**
     * A null field text becomes an empty string, so the presenter always receives a non-null
     * value.
     */
    private void onPasswordConfirmClicked(View view) {
        String enteredPassword = passwordEditText.getText() == null ? "" : passwordEditText.getText().toString();
        presenter.onPasswordEntered(enteredPassword);
    }

    private void onReloadOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
    }

    private void onPasswordCancelClicked(View view) {
        passwordDialog.cancel();
    }

    private void onAwsOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_AWS_IMPORT);
    }

    private void onPremiumOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
    }

    private void onDigitalOceanOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_DIGITAL_OCEAN_IMPORT);
    }

    private void onStudentOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
    }

    private void onChangePasswordClicked(View view) {
        openChangePasswordScreen();
    }

    private void onTeacherOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
    }

    /**
     * Authorized users start the import. Everyone else is sent to the AWS import onboarding.
     */
    private void onAwsImportClicked(View view) {
        if (AppController.getInstance().isAuthorized()) {
            startAwsImport();
        } else {
            OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_AWS_IMPORT);
        }
    }

    private void onTeamOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
    }

    /**
     * Same split as the AWS handler, with the DigitalOcean feature and import.
     */
    private void onDigitalOceanImportClicked(View view) {
        if (AppController.getInstance().isAuthorized()) {
            startDigitalOceanImport();
        } else {
            OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_DIGITAL_OCEAN_IMPORT);
        }
    }

    private void onTrialOnboardingClicked(View view) {
        OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
    }

    private void onLogoutClicked(View view) {
        logoutWithSyncCheck();
    }

    /**
     * Both controls are disabled first. If a sync is running nothing else happens, and the
     * controls stay disabled until updateSyncTime sees the flag drop to false with a recorded sync
     * time. A null flag counts as not syncing here, unlike in startFullSyncIfNeeded.
     */
    private void onReloadClicked(View view) {
        setReloadEnabled(false);
        setSyncEnabled(false);
        LiveData<Boolean> syncInProgress = AppController.getInstance().getSyncInProgress();
        if (syncInProgress.getValue() == null || !syncInProgress.getValue()) {
            reloadAllDataWithConfirm();
        }
    }

    private void openChangePasswordScreen() {
        Intent changePassIntent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(changePassIntent);
    }

    private void onRestoreClicked(View view) {
        checkSubscriptionPurchase();
    }

    /**
     * Records the import start, then opens CloudServersActivity with an action string that selects
     * the provider. Both imports use request code 457, and onActivityResult shows the returned
     * message for that code.
     */
    private void startAwsImport() {
        CloudImportManager.getInstance().onImportStarted(CloudProvider.AWS);
        Intent intent = new Intent(getContext(), CloudServersActivity.class);
        intent.setAction("action_aws");
        startActivityForResult(intent, 457);
    }

    private void startDigitalOceanImport() {
        CloudImportManager.getInstance().onImportStarted(CloudProvider.DIGITAL_OCEAN);
        Intent intent = new Intent(getContext(), CloudServersActivity.class);
        intent.setAction("action_do");
        startActivityForResult(intent, 457);
    }

    private void onManageLinkClicked(View view) {
        openAccountInBrowser();
    }

    private void onLinkToAccountClicked(View view) {
        openAccountInBrowser();
    }

    private void onEmailVerifyClicked(View view) {
        // Blocks repeated requests for ten seconds
        view.setEnabled(false);
        // The re-enable runs 10000 ms later on the current thread's looper, whether or not the
        // user answers the dialog.
        new Handler().postDelayed(() -> view.setEnabled(true), 10000L);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.email_verification)
                .setMessage(R.string.send_email_dialog_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The verification email is requested only on yes. No leaves the button to
                    // come back by the timer alone.
                    AppComponents.getInstance().getSyncServiceHelper().requestVerifyEmail();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * With unsynced data, UnsyncedLogoutActivity takes over under request code 128.
     * onActivityResult scrolls the screen to the top when that activity returns OK with
     * scrollToTop set. Without unsynced data, a confirm dialog is shown, and one listener serves
     * both buttons and checks which was pressed.
     */
    private void logoutWithSyncCheck() {
        if (AppController.getInstance().hasUnsyncedData()) {
            Intent intent = new Intent(getActivity(), UnsyncedLogoutActivity.class);
            intent.putExtra(UnsyncedLogoutActivity.EXTRA_LOGOUT_TYPE, UnsyncedLogoutActivity.LOGOUT_FROM_PROFILE);
            startActivityForResult(intent, 128);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            DialogBuilderHelper dialogHelper = new DialogBuilderHelper(builder);

            DialogInterface.OnClickListener onClickListener = (dialog, which) -> onExperimentalLogoutConfirmed(dialog, which);

            AlertDialog dialog = dialogHelper
                    .setupLogoutDialog()
                    .setPositiveButton(R.string.ok, onClickListener)
                    .setNegativeButton(R.string.cancel, onClickListener)
                    .create();
            dialog.show();
        }
    }

    /**
     * Both controls are disabled first. A sync starts only when the LiveData holds false; null or
     * true leaves the controls disabled until updateSyncTime runs again. Unauthorized users go to
     * sync onboarding instead.
     */
    private void startFullSyncIfNeeded() {
        setSyncEnabled(false);
        setReloadEnabled(false);
        LiveData<Boolean> syncInProgress = AppController.getInstance().getSyncInProgress();
        if (syncInProgress.getValue() != null && !syncInProgress.getValue()) {
            if (AppController.getInstance().isAuthorized()) {
                AppComponents.getInstance().getSyncServiceHelper().startFullSync();
            } else {
                OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
            }
        }
    }

    private void onSyncClicked(View view) {
        startFullSyncIfNeeded();
    }

    /**
     * Unauthorized users go to onboarding. When the identity is not yet synced, a dialog with a
     * checkbox decides how the reload runs. Otherwise the reload starts at once with useLocal set
     * to false.
     */
    private void reloadAllDataWithConfirm() {
        if (!AppController.getInstance().isAuthorized()) {
            OnboardingActivity.start(getActivity(), OnboardingActivity.FEATURE_SYNC);
        } else {
            if (!SyncServiceHelper.isIdentitySynced()) {
                View checkboxView = View.inflate(getContext(), R.layout.reload_dialog_layout, null);
                CheckBox checkBox = checkboxView.findViewById(R.id.checkbox);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                DialogBuilderHelper dialogHelper = new DialogBuilderHelper(builder);

                DialogInterface.OnClickListener onClickListener = (dialog, which) -> onReloadConfirmed(checkBox, dialog, which);

                AlertDialog dialog = dialogHelper
                        .setupReloadDialog(checkboxView)
                        .setPositiveButton(R.string.ok, onClickListener)
                        .setNegativeButton(R.string.cancel, onClickListener)
                        .create();
                dialog.show();
            } else {
                reloadAllData(false);
            }
        }
    }

    private void reloadAllData(boolean useLocal) {
        AppComponents.getInstance().getSyncServiceHelper().reloadAllData(useLocal);
    }

    /**
     * The restore button is disabled first and re-enabled here only when no purchase is found and
     * the view exists. On the purchase paths it stays disabled until a show method calls
     * setRestoreEnabled(true). With null billing info it stays disabled and nothing else happens.
     */
    private void checkSubscriptionPurchase() {
        setRestoreEnabled(false);
        BillingInfo billingInfo = userProfileViewModel.getBillingInfo().getValue();
        if (billingInfo != null) {
            // Despite its name, productSku holds the purchase token. The product id is in
            // productName.
            String productSku = billingInfo.getPurchaseToken();
            String productName = billingInfo.getPurchasedSku();
            String productPeriod = mapProductToPeriod(productName);

            if (!TextUtils.isEmpty(productSku) && !TextUtils.isEmpty(productName) && productPeriod != null) {
                // For example, a stored product "monthly_v5_9.99" maps to "monthly" and is
                // purchased again through the normal flow. Any unlisted id maps to "old" and goes
                // through restoreOldPurchase.
                if (productPeriod.equals("old")) {
                    billingInfo.restoreOldPurchase();
                } else {
                    billingInfo.purchase(productPeriod);
                }
            } else {
                View view = getView();
                if (view != null) {
                    SnackbarUtils.make(getActivity(), view, R.string.no_subscription_found_snackbar, Snackbar.LENGTH_LONG).show();
                    setRestoreEnabled(true);
                }
            }
        }
    }

    /**
     * Picks the largest fitting unit for the remaining time. For example, days 3 gives the plural
     * days text, days 1 gives the one-day text, and days 0 with hours 5 gives the hours text with
     * 5. Days 0, hours 0 and minutes 1 or 0 falls through to the one-minute text. Negative days
     * show red "expired" text and the purchase prices.
     */
    private void updateTrialProgress(long daysToExpire, long hoursToExpire, long minutesToExpire, int trialProgress) {
        String fullTrialText;
        if (daysToExpire >= 0) {
            if (daysToExpire > 1) {
                fullTrialText = String.format(getString(R.string.days_before_expiry), daysToExpire);
            } else if (daysToExpire == 1) {
                fullTrialText = getString(R.string.one_day_before_expiry);
            } else if (hoursToExpire > 1) {
                fullTrialText = getString(R.string.hours_before_expiry, hoursToExpire);
            } else if (hoursToExpire == 1) {
                fullTrialText = getString(R.string.one_hour_before_expiry);
            } else if (minutesToExpire > 1) {
                fullTrialText = getString(R.string.minutes_before_expiry, minutesToExpire);
            } else {
                fullTrialText = getString(R.string.one_minute_before_expiry);
            }

            // The maximum is fixed at 100, so trialProgress is read as a value on a 0 to 100
            // scale.
            subscriptionProgress.setMax(100);
            subscriptionProgress.setProgress(trialProgress);
            updateProgressTint(daysToExpire);

            todayTextView.setTextColor(ThemeUtils.getColorFromAttr(getContext(), R.attr.clickableLayoutDescriptionColor));
            todayTextView.setText(fullTrialText);
            renewalInfoTitle.setText(fullTrialText);
        } else {
            todayTextView.setTextColor(Color.RED);
            todayTextView.setText(R.string.expired);
            renewalInfoTitle.setText(R.string.expired);
            // Turns off the spinning started by showSubscriptionLoading. The bar's last
            // determinate value is left as it was.
            subscriptionProgress.setIndeterminate(false);

            showSubscriptionPrices();
        }
    }

    /**
     * Does nothing without an API key. Otherwise the account address is built from a string
     * resource with the username filled in. If there is no activity, or no app can handle the view
     * intent, the address is shown in a dialog instead.
     */
    private void openAccountInBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ApiKey defaultApiKey = AppController.getInstance().getApiKey();

        if (defaultApiKey != null) {
            final String billingAddress = getString(R.string.billing_address_with_email, "https://account.service.example/", defaultApiKey.getUsername());
            intent.setData(Uri.parse(billingAddress));

                Activity activity = getActivity();
                if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(R.string.message_could_not_open_browser)
                            .setMessage(billingAddress)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
        }
    }

    /**
     * Prices and the savings text are filled only when a yearly SKU exists. The buy layout is
     * still shown for any non-null billing info, and hidden when there is none. The click
     * listeners capture this call's billingInfo, so later LiveData values reach the buttons only
     * when this method runs again.
     */
    private void showSubscriptionPrices() {
        BillingInfo billingInfo = userProfileViewModel.getBillingInfo().getValue();
        if (billingInfo != null) {
            if (!TextUtils.isEmpty(billingInfo.getSku("yearly"))) {
                String yearlyPrice = billingInfo.getPrice("yearly");
                yearlyPriceView.setText(yearlyPrice);
                String monthlyPrice = billingInfo.getPrice("monthly");
                monthlyPriceView.setText(monthlyPrice);
                // The savings message is derived from the two formatted price strings, not from
                // numeric amounts.
                CharSequence promoMessage = billingInfo.getSavingsText(monthlyPrice, yearlyPrice);
                saveTitleView.setText(promoMessage);
            }
            buySubscriptionLayout.setVisibility(View.VISIBLE);
        } else {
            buySubscriptionLayout.setVisibility(View.GONE);
        }

        monthlyButton.setOnClickListener(v -> onMonthlyPurchaseClicked(billingInfo, v));
        yearlyButton.setOnClickListener(v -> onYearlyPurchaseClicked(billingInfo, v));
    }

    private void onChangeUsernameClicked(View view) {
        presenter.onChangeUsernameClicked();
    }

    // Red tint when fewer than four days are left
    private void updateProgressTint(long daysToExpire) {
        int errorColor = ContextCompat.getColor(subscriptionProgress.getContext(), R.color.termius_red_accent);
        int primaryColor = ContextCompat.getColor(subscriptionProgress.getContext(), R.color.accent);
        // Theme 0 uses the accent colour for the normal tint, and any other theme uses the
        // alternate accent. For example, daysToExpire 3 gives red and 4 gives the theme colour.
        if (AppController.getInstance().getTheme() != 0) {
            primaryColor = ContextCompat.getColor(subscriptionProgress.getContext(), R.color.alt_accent);
        }

        if (daysToExpire < 4) {
            subscriptionProgress.setProgressTintList(ColorStateList.valueOf(errorColor));
        } else {
            subscriptionProgress.setProgressTintList(ColorStateList.valueOf(primaryColor));
        }
    }

    private void onTwoFactorClicked(View view) {
        presenter.onTwoFactorClicked();
    }

    /**
     * Sets the enabled state and the text colour together, so the look matches the state. The
     * colours come from the theme-selected resources.
     */
    private void setReloadEnabled(boolean isEnabled) {
        reloadButton.setEnabled(isEnabled);
        if (isEnabled) {
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
        } else {
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), disabledTextColorRes));
        }
    }

    private void setRestoreEnabled(boolean isEnabled) {
        restoreSubscriptionView.setEnabled(isEnabled);
        if (isEnabled) {
            restoreSubscriptionView.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
        } else {
            restoreSubscriptionView.setTextColor(ContextCompat.getColor(getContext(), disabledTextColorRes));
        }
    }

    /**
     * Both controls are disabled first and re-enabled only when no sync is running and a last sync
     * time is stored. For example, a null flag with no stored time shows the no-sync text and
     * leaves both disabled. A false flag with a stored time shows the formatted date and enables
     * both.
     */
    private void updateSyncTime(Boolean isSyncInProgress) {
        String lastSyncDateTime = preferences.getString("last_sync_datetime", "");

        setReloadEnabled(false);
        setSyncEnabled(false);
        if (isSyncInProgress != null && isSyncInProgress) {
            syncTimeView.setText(R.string.sync_in_prog);
        } else {
            if (TextUtils.isEmpty(lastSyncDateTime)) {
                syncTimeView.setText(R.string.no_sync);
            } else {
                syncTimeView.setText(String.format(getString(R.string.last_sync), DateUtils.formatSyncDate(lastSyncDateTime)));
                setReloadEnabled(true);
                setSyncEnabled(true);
            }
        }
    }

    /**
     * Always toggles the layout's enabled state. The text colour changes only if the inner sync
     * label was found.
     */
    private void setSyncEnabled(boolean isEnabled) {
        syncLayout.setEnabled(isEnabled);
        if (syncNowView != null) {
            if (isEnabled) {
                syncNowView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            } else {
                syncNowView.setTextColor(ContextCompat.getColor(getContext(), R.color.flat_disabled_text));
            }
        }
    }

    /**
     * Puts the real handlers back on the sync, reload and import rows, replacing any onboarding
     * listeners. It also registers another sync time observer on the view lifecycle.
     */
    private void initSectionClicks() {
        initSyncLayout(rootView);
        initSyncTimeView(rootView);
        initReloadButton(rootView);
        initAwsImportButton(rootView);
        initDigitalOceanImportButton(rootView);
    }

    /**
     * Greys every child of the sync row and every other action, and sends their clicks to
     * onboarding. The reload button is kept enabled so its click still reaches onboarding, even
     * though it is drawn in the disabled colour.
     */
    private void initOnboardingClicks() {
        LinearLayout syncLayout = rootView.findViewById(R.id.syncLinLay);
        int syncLayoutCount = syncLayout.getChildCount();
        for (int i = 0; i < syncLayoutCount; i++) {
            View item = syncLayout.getChildAt(i);
            ((TextView) item).setTextColor(getResources().getColor(disabledTextColorRes));
        }
        syncLayout.setOnClickListener(this::onSyncLayoutOnboardingClicked);

        TextView reloadButton = rootView.findViewById(R.id.reloadButton);
        reloadButton.setEnabled(true);
        reloadButton.setTextColor(getResources().getColor(disabledTextColorRes));
        reloadButton.setOnClickListener(this::onReloadOnboardingClicked);

        TextView awsButton = rootView.findViewById(R.id.importAWSLinLay);
        awsButton.setTextColor(getResources().getColor(disabledTextColorRes));
        awsButton.setOnClickListener(this::onAwsOnboardingClicked);

        TextView doButton = rootView.findViewById(R.id.importDigitalOceanLinLay);
        doButton.setTextColor(getResources().getColor(disabledTextColorRes));
        doButton.setOnClickListener(this::onDigitalOceanOnboardingClicked);
    }

    /**
     * Show methods that call this and then set onboarding listeners depend on that order: the
     * later setOnClickListener call wins.
     */
    private void hideSubscriptionSection() {
        buySubscriptionLayout.setVisibility(View.GONE);
        initSectionClicks();
    }

    /**
     * Disabled buttons are drawn at half opacity. getButton returns null before the dialog has
     * been shown, hence the null checks.
     */
    private void setPasswordButtonsEnabled(boolean isEnabled) {
        float alpha = 1;
        if (!isEnabled) {
            alpha = 0.5f;
        }
        if (passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(isEnabled);
            passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAlpha(alpha);
        }

        if (passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
            passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(alpha);
        }
    }

    /**
     * A value passes only if it is non-empty and EmailValidator accepts it. Otherwise the
     * validator is given the incorrect-format message.
     */
    private boolean isEmailFieldValid(FieldValidator emailFieldValidator) {
        return emailFieldValidator.validate(R.string.error_incorrect_format, x -> {
            return !TextUtils.isEmpty(x) && EmailValidator.isValid(x);
        });
    }

    /**
     * Only the positive button starts the logout. The progress dialog goes into the shared field,
     * so onPause or a later dismiss call reaches it.
     */
    private void onExperimentalLogoutConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AppComponents.getInstance().getSyncServiceHelper().startExperimentalLogout();
            progressDialog = new ProgressDialogHelper(getResources().getString(R.string.progressdialog_logout));
            progressDialog.show(getActivity());
        }
        dialog.cancel();
        dialog.dismiss();
    }

    // Maps a purchased product id to its billing period; other ids are legacy purchases
    private String mapProductToPeriod(String productName) {
        switch (productName) {
            case "annual_v5_99.00":
                return "yearly";
            case "monthly_v5_9.99":
                return "monthly";
            default:
                return "old";
        }
    }

    /**
     * The emitted value is not used here. The presenter is only told that billing info changed.
     */
    private void onSubscriptionInfoChanged(BillingInfo billingInfo) {
        presenter.onBillingInfoChanged();
    }

    /**
     * Uses rootView rather than getView, so the snackbar anchors to the inflated layout even
     * though onCreateView returns a wrapper around it.
     */
    public void showSubscriptionRestored() {
        SnackbarUtils.makeWithText(getActivity(), rootView,
                getActivity().getString(R.string.subscription_restored_message),
                Snackbar.LENGTH_LONG).show();
    }

    @Override
    public int getTitleResId() {
        return R.string.user_info_title;
    }

    /**
     * Fills the team name into the trial format string and replaces the plan title with the
     * result.
     */
    @Override
    public void showTeamTrialTitle(String title) {
        String trialSubscriptionNameFormat = String.format(getString(R.string.team_trial_subscription_name_format), title);
        premiumTitleView.setText(trialSubscriptionNameFormat);
    }

    @Override
    public void showTeamTrialInfo() {
        teamTrialInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The new helper replaces the field. Later dismiss calls, such as those in the two-factor
     * steps and onPause, act on this instance.
     */
    @Override
    public void showProgressDialog(String title) {
        progressDialog = new ProgressDialogHelper(title);
        progressDialog.show(getContext());
    }

    /**
     * Expects progressDialog to have been set by an earlier progress step. It closes that dialog,
     * stops the picker's progress and asks for the code of the chosen method.
     */
    @Override
    public void showTwoFactorSetup(String method) {
        progressDialog.dismiss();
        userInfoPresenter.setProgressVisible(false);
        userInfoPresenter.showCodeInput(method);
    }

    /**
     * The callback forwards the picked method to the presenter. The presenter may then call
     * showTwoFactorSetup with it.
     */
    @Override
    public void showTwoFactorMethodPicker() {
        progressDialog.dismiss();
        userInfoPresenter.showMethodPicker(new UserInfoPresenter.Callback() {
            @Override
            public void onSelected(String method) {
                presenter.onTwoFactorMethodSelected(method);
            }
        });
    }

    @Override
    public void showTwoFactorInfo(String method) {
        userInfoPresenter.showInfo(method);
    }

    @Override
    public void showTwoFactorError(String message) {
        userInfoPresenter.showError(message);
    }

    @Override
    public void showTwoFactorProgress() {
        userInfoPresenter.setProgressVisible(true);
    }

    /**
     * The bar spins until a show subscription method sets indeterminate back to false.
     */
    @Override
    public void showSubscriptionLoading() {
        hideSubscriptionSection();
        subscriptionProgress.setIndeterminate(true);
    }

    @Override
    public void hideRestoreSubscription() {
        hideSubscriptionSection();
        restoreSubscriptionView.setVisibility(View.GONE);
    }

    @Override
    public void hideManagerLayout() {
        managerUserLayout.setVisibility(View.GONE);
    }

    /**
     * Prices are shown before the trial text, so an expired trial (negative days) shows the buy
     * layout again through updateTrialProgress. Team members return early and keep the real sync
     * and reload handlers. Everyone else has both controls routed to trial onboarding.
     */
    @Override
    public void showTrialSubscription(boolean isTeamMember, long daysToExpire, long hoursToExpire, long minutesToExpire, int trialProgress) {
        subscriptionProgress.setVisibility(View.VISIBLE);
        managerInfoView.setVisibility(View.GONE);
        subscriptionProgress.setIndeterminate(false);
        todayTextView.setVisibility(View.VISIBLE);
        restoreSubscriptionView.setVisibility(View.VISIBLE);
        linkToAccountView.setVisibility(View.VISIBLE);
        premiumTitleView.setText(R.string.premium_trial_section_title);
        showSubscriptionPrices();
        updateTrialProgress(daysToExpire, hoursToExpire, minutesToExpire, trialProgress);
        setRestoreEnabled(true);
        refreshSubscriptionViews();
        if (isTeamMember) {
            return;
        }
        View.OnClickListener onClickListener = v -> onTrialOnboardingClicked(v);
        syncLayout.setEnabled(true);
        syncLayout.setOnClickListener(onClickListener);
        reloadButton.setEnabled(true);
        reloadButton.setOnClickListener(onClickListener);
    }

    /**
     * hideSubscriptionSection runs first and again when sync access exists, so the real handlers
     * end up in place. Without sync access the prices appear and every action is routed to
     * onboarding, with sync and reload going to premium onboarding.
     */
    @Override
    public void showPremiumSubscription(boolean hasSyncAccess, long daysToExpire, long hoursToExpire, long minutesToExpire, int trialProgress) {
        hideSubscriptionSection();
        subscriptionProgress.setVisibility(View.VISIBLE);
        managerInfoView.setVisibility(View.GONE);
        subscriptionProgress.setIndeterminate(false);
        todayTextView.setVisibility(View.VISIBLE);
        restoreSubscriptionView.setVisibility(View.VISIBLE);
        linkToAccountView.setVisibility(View.VISIBLE);
        premiumTitleView.setText(R.string.premium_subscription_section_title);
        if (hasSyncAccess) {
            hideSubscriptionSection();
        } else {
            showSubscriptionPrices();
            initOnboardingClicks();
            View.OnClickListener onClickListener = v -> onPremiumOnboardingClicked(v);
            syncLayout.setEnabled(true);
            syncLayout.setOnClickListener(onClickListener);
            reloadButton.setEnabled(true);
            reloadButton.setOnClickListener(onClickListener);
        }
        // Runs after the branch, so a negative day count still turns the text red and shows prices
        // whatever the sync access.
        updateTrialProgress(daysToExpire, hoursToExpire, minutesToExpire, trialProgress);
        setRestoreEnabled(true);
        refreshSubscriptionViews();
    }

    /**
     * Students get no progress bar. Only an expired plan brings back the restore link and the
     * prices, and the plan counts as expired only when getDaysLeft is negative. Without sync
     * access, sync and reload go to student onboarding after the rest of the view is set.
     */
    @Override
    public void showStudentSubscription(Student student) {
        subscriptionProgress.setVisibility(View.GONE);
        managerInfoView.setVisibility(View.GONE);
        subscriptionProgress.setIndeterminate(false);
        todayTextView.setVisibility(View.VISIBLE);
        todayTextView.setTextColor(ThemeUtils.getColorFromAttr(getContext(), R.attr.clickableLayoutDescriptionColor));
        restoreSubscriptionView.setVisibility(View.GONE);
        linkToAccountView.setVisibility(View.GONE);
        premiumTitleView.setText(R.string.premium_student_section_title);

        hideSubscriptionSection();

        if (student.getDaysLeft() >= 0) {
            todayTextView.setText(R.string.student_subscription_active);
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.student_subscription_has_expired))
                    .append(" ");
            // Span example: if the first text is 20 characters, start is 21 after the space, and
            // the red span covers only the appended has-expired words.
            int start = ssb.length();
            ssb.append(getString(R.string.has_expired));
            ssb.setSpan(new ForegroundColorSpan(Color.RED), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            todayTextView.setText(ssb);

            subscriptionProgress.setIndeterminate(false);
            restoreSubscriptionView.setVisibility(View.VISIBLE);
            showSubscriptionPrices();
        }

        setRestoreEnabled(true);
        refreshSubscriptionViews();

        if (student.hasSyncAccess()) {
            return;
        }

        View.OnClickListener onClickListener = v -> onStudentOnboardingClicked(v);
        syncLayout.setEnabled(true);
        syncLayout.setOnClickListener(onClickListener);
        reloadButton.setEnabled(true);
        reloadButton.setOnClickListener(onClickListener);
    }

    /**
     * Shows the manager line in place of the progress bar and the today text. A negative day count
     * tries to open the trial-expired screen, once per fragment instance while trialScreenOpened
     * stays true.
     */
    @Override
    public void showTeamOwnerSubscription(TeamManager teamManager) {
        hideSubscriptionSection();
        subscriptionProgress.setIndeterminate(true);
        todayTextView.setVisibility(View.GONE);
        restoreSubscriptionView.setVisibility(View.GONE);
        subscriptionProgress.setIndeterminate(false);
        String teamSubscriptionNameFormat = String.format(getString(R.string.team_subscription_name_format), teamManager.getTeamName());
        String managerInfo = String.format(getString(R.string.team_manager_info_format), teamManager.getManagerName());

        subscriptionProgress.setVisibility(View.GONE);
        managerUserLayout.setVisibility(View.GONE);
        managerInfoView.setVisibility(View.VISIBLE);
        if (teamManager.getDaysLeft() < 0) {
            FragmentActivity activity = getActivity();
            if (activity != null && !trialScreenOpened) {
                trialScreenOpened = TrialExpiredNavigator.openIfNeeded(activity, AppController.getInstance().getPreferences());
            }
        }
        premiumTitleView.setText(teamSubscriptionNameFormat);
        managerInfoView.setText(managerInfo);
        refreshSubscriptionViews();
    }

    /**
     * Shows the progress bar and the manager layout. A non-negative day count gives the
     * remaining-time text, and a negative count gives red expired text and prices. Without sync
     * access, sync and reload go to team onboarding. An expired plan then tries the trial-expired
     * screen under the same once-only guard as the owner path.
     */
    @Override
    public void showTeamMemberSubscription(TeamMember teamMember) {
        hideSubscriptionSection();
        subscriptionProgress.setIndeterminate(true);
        todayTextView.setVisibility(View.GONE);
        restoreSubscriptionView.setVisibility(View.GONE);
        linkToAccountView.setVisibility(View.GONE);
        subscriptionProgress.setIndeterminate(false);
        String teamSubscriptionNameFormat = String.format(getString(R.string.team_subscription_name_format), teamMember.getTeamName());

        subscriptionProgress.setVisibility(View.VISIBLE);
        managerUserLayout.setVisibility(View.VISIBLE);
        managerInfoView.setVisibility(View.GONE);
        premiumTitleView.setText(teamSubscriptionNameFormat);
        if (teamMember.getDaysLeft() >= 0) {
            // Example: hoursLeft 0 gives hoursToTrialEnd 1 and the one-hour text. hoursLeft 5 with
            // daysLeft 0 or 1 keeps the hours text with 5. daysLeft 3 replaces both with the days
            // text.
            long hoursToTrialEnd = teamMember.getHoursLeft() + 1;

            String hoursTrialText = getString(R.string.hours_before_expiry, teamMember.getHoursLeft());
            if (hoursToTrialEnd == 1) {
                hoursTrialText = getString(R.string.one_hour_before_expiry);
            }
            if (teamMember.getDaysLeft() > 1) {
                hoursTrialText = String.format(getString(R.string.days_before_expiry), teamMember.getDaysLeft());
            }

            subscriptionProgress.setMax(100);
            subscriptionProgress.setProgress(teamMember.getProgress());
            updateProgressTint(teamMember.getDaysLeft());
            todayTextView.setText(hoursTrialText);
            renewalInfoTitle.setText(hoursTrialText);
        } else {
            todayTextView.setTextColor(Color.RED);
            todayTextView.setText(R.string.expired);
            renewalInfoTitle.setText(R.string.expired);
            subscriptionProgress.setIndeterminate(false);
            showSubscriptionPrices();
        }
        refreshSubscriptionViews();
        if (!teamMember.hasSyncAccess()) {
            View.OnClickListener onClickListener = v -> onTeamOnboardingClicked(v);
            syncLayout.setEnabled(true);
            syncLayout.setOnClickListener(onClickListener);
            reloadButton.setEnabled(true);
            reloadButton.setOnClickListener(onClickListener);
        }
        if (teamMember.getDaysLeft() < 0) {
            FragmentActivity activity = getActivity();
            if (activity != null && !trialScreenOpened) {
                trialScreenOpened = TrialExpiredNavigator.openIfNeeded(activity, AppController.getInstance().getPreferences());
            }
        }
    }

    /**
     * Routes every action to onboarding and then sets the sync and reload listeners to the free
     * sync banner handler. AWS and DigitalOcean keep their import onboarding. The title is the
     * literal "Free", not a resource.
     */
    @Override
    public void showFreePlan() {
        showSubscriptionPrices();
        subscriptionProgress.setIndeterminate(false);
        premiumTitleView.setText("Free");
        subscriptionProgress.setVisibility(View.GONE);
        initOnboardingClicks();

        View.OnClickListener onClickListener = v -> onFreeSyncBannerClicked(v);
        syncLayout.setEnabled(true);
        syncLayout.setOnClickListener(onClickListener);
        reloadButton.setEnabled(true);
        reloadButton.setOnClickListener(onClickListener);
    }

    /**
     * Follows the student path with teacher strings. Restore and prices appear only when
     * getDaysLeft is negative, and sync and reload go to teacher onboarding without sync access.
     */
    @Override
    public void showTeacherSubscription(Teacher teacher) {
        subscriptionProgress.setVisibility(View.GONE);
        managerInfoView.setVisibility(View.GONE);
        subscriptionProgress.setIndeterminate(false);
        todayTextView.setVisibility(View.VISIBLE);
        todayTextView.setTextColor(ThemeUtils.getColorFromAttr(getContext(), R.attr.clickableLayoutDescriptionColor));
        restoreSubscriptionView.setVisibility(View.GONE);
        linkToAccountView.setVisibility(View.GONE);
        premiumTitleView.setText(R.string.premium_teacher_section_title);

        hideSubscriptionSection();

        if (teacher.getDaysLeft() >= 0) {
            todayTextView.setText(R.string.teacher_subscription_active);
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.teacher_subscription_has_expired))
                    .append(" ");
            int start = ssb.length();
            ssb.append(getString(R.string.has_expired));
            ssb.setSpan(new ForegroundColorSpan(Color.RED), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            todayTextView.setText(ssb);

            subscriptionProgress.setIndeterminate(false);
            restoreSubscriptionView.setVisibility(View.VISIBLE);
            showSubscriptionPrices();
        }

        setRestoreEnabled(true);
        refreshSubscriptionViews();

        if (teacher.hasSyncAccess()) {
            return;
        }

        View.OnClickListener onClickListener = v -> onTeacherOnboardingClicked(v);
        syncLayout.setEnabled(true);
        syncLayout.setOnClickListener(onClickListener);
        reloadButton.setEnabled(true);
        reloadButton.setOnClickListener(onClickListener);
    }

    /**
     * Reads the stored two-factor flag, which defaults to false, so a missing preference shows the
     * disabled status.
     */
    @Override
    public void updateTwoFactorStatus() {
        AppPreferences prefs = AppController.getInstance().getPreferences();
        boolean is2faEnabled = prefs.getBoolean("settings_two_factor_enabled", false);

        if (is2faEnabled) {
            twoFactorStatus.setText(R.string.two_factor_auth_enabled);
        } else {
            twoFactorStatus.setText(R.string.two_factor_auth_disabled);
        }
    }

    /**
     * Unlike the team paths, this neither checks nor sets trialScreenOpened. Each presenter call
     * may therefore try to open the screen again.
     */
    @Override
    public void openTrialExpiredScreen() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Log.d("UserProfileFragment", "TermiusTrialExpiredActivity from UserProfileFragment openTrialExpiredScreen from presenter");
            TrialExpiredNavigator.openIfNeeded(activity, AppController.getInstance().getPreferences());
        }
    }

    /**
     * Called again by the presenter with error texts after a failed change. An email error refills
     * and selects the previous email. Without one, the email is prefilled only when an API key
     * exists. The positive listener is attached after show, replacing the default close, so the
     * dialog stays open until onChangeUsernameConfirmed dismisses it.
     */
    @Override
    public void showChangeUsernameDialog(String email, String emailError, String passwordError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.change_email_dialog, null);
        MaterialEditText emailEditText = dialogLayout.findViewById(R.id.emailEditTextDialog);
        MaterialEditText passwordInput = dialogLayout.findViewById(R.id.passwordEditTextDialog);
        if (!TextUtils.isEmpty(emailError)) {
            emailEditText.setText(email);
            emailEditText.selectAll();
            emailEditText.setError(emailError);
        } else if (AppController.getInstance().getApiKey() != null) {
            emailEditText.setText(email);
            emailEditText.requestFocus();
            emailEditText.selectAll();
        }
        if (!TextUtils.isEmpty(passwordError)) {
            passwordInput.setError(passwordError);
        }
        TextView description = dialogLayout.findViewById(R.id.description);
        description.setText(R.string.change_username_messsage);
        description.setVisibility(View.VISIBLE);
        emailEditText.setHint(R.string.change_user_dialog_text_hint);
        FieldValidator emailFieldValidator = new FieldValidator(emailEditText);
        FieldValidator passwordFieldValidator = new FieldValidator(passwordInput);
        AlertDialog emailUpdateDialog = builder.setTitle(R.string.change_user_dialog_title)
                .setView(dialogLayout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Asks for the soft keyboard when the dialog window opens. The window can be null, hence
        // the check.
        if (emailUpdateDialog.getWindow() != null) {
            emailUpdateDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        emailUpdateDialog.show();
        emailUpdateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onChangeUsernameConfirmed(
                emailFieldValidator, passwordFieldValidator, emailEditText, passwordInput, emailUpdateDialog, v));
    }

    /**
     * Skips navigation when the activity is gone or closing. Otherwise it opens the start screen
     * and finishes this activity, so back does not return to the profile.
     */
    @Override
    public void logout() {
        Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            LogoutNavigator.openStartScreen(activity);
            activity.finish();
        }
    }

    /**
     * Returns silently when the fragment is detached. The dialog is shown before getButton is
     * used, because buttons exist only after show. The field is cleared each time so an earlier
     * entry does not carry over.
     */
    @Override
    public void showPasswordDialog() {
        Context context;
        if (!isAdded() || getActivity() == null) {
            return;
        } else {
            context = getActivity();
        }

        passwordDialog.show();
        passwordEditText.setText("");

        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getColorFromAttr(context, R.attr.colorAccent));
        passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getColorFromAttr(context, R.attr.colorAccent));
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onPasswordConfirmClicked);
        passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(this::onPasswordCancelClicked);
    }

    @Override
    public void showEmptyPasswordError() {
        // The message is read through the application context, which works even when the fragment
        // has no activity.
        passwordEditText.setError(TermiusApplication.getAppContext().getString(R.string.two_factor_dialog_password_empty_password_error));
    }

    @Override
    public void showPasswordError(String errorMessage) {
        passwordEditText.setError(errorMessage);
    }

    @Override
    public void hidePasswordProgress() {
        // Reverses showPasswordProgress: the bar stops spinning, and the field and both buttons
        // accept input again.
        passwordProgress.setIndeterminate(false);
        passwordEditText.setEnabled(true);
        setPasswordButtonsEnabled(true);
    }

    @Override
    public void showPasswordProgress() {
        passwordProgress.setIndeterminate(true);
        passwordEditText.setEnabled(false);
        setPasswordButtonsEnabled(false);
    }

    @Override
    public void closePasswordDialog() {
        // The text is cleared after cancel, so the next showPasswordDialog starts empty even if
        // its own clearing is skipped.
        passwordDialog.cancel();
        passwordEditText.setText("");
    }

    /**
     * Reaches the presenter only while registered, from onResume until onPause.
     */
    @Override
    public void onServiceCallback(int code, Bundle data) {
        presenter.onServiceCallback(code, data);
    }

    /**
     * The presenter is notified only after onCreateView has inflated and wired every view its
     * callbacks touch.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreated();
    }

    /**
     * Code 457 returns from either cloud import, and only OK results show the "message" extra.
     * Code 128 returns from the unsynced logout screen, and an OK result with scrollToTop scrolls
     * the inflated layout back to the top.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 457) {
            if (resultCode == Activity.RESULT_OK) {
                String message = data.getStringExtra("message");
                if (getView() != null) {
                    SnackbarUtils.makeWithText(getActivity(), getView(), message, Snackbar.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 128 && resultCode == Activity.RESULT_OK && data.getBooleanExtra("scrollToTop", false)) {
            ((ScrollView) rootView.findViewById(R.id.scroll_view)).scrollTo(0, 0);
        }
    }

    @Override
    public void onTwoFactorRequestFinished() {
        // Closes both the two-factor sheet and the progress dialog from the presenter's request
        // step.
        userInfoPresenter.dismiss();
        progressDialog.dismiss();
    }

    @Override
    public void onUsernameChanged() {
        // Always reports success here. The failure toast of showUsernameChangeResult is not used
        // by this path.
        userInfoPresenter.dismiss();
        showUsernameChangeResult(true);
    }

    @Override
    public LifecycleOwner getHostActivity() {
        // The activity, a FragmentActivity, is returned as the lifecycle owner the presenter asks
        // for.
        return getActivity();
    }

    public void showUsernameChangeResult(boolean isChanged) {
        if (isChanged) {
            Toast.makeText(getActivity(), getString(R.string.username_change_succes), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.username_change_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The two-factor status always updates. The change password button and the email verification
     * row need a view, and the email row additionally needs the fragment to be visible.
     */
    public void refreshSubscriptionViews() {
        updateTwoFactorStatus();
        if (getView() != null) {
            initChangePasswordButton(getView());
            if (isVisible()) {
                initEmailVerification(getView());
            }
        }
    }

    /**
     * Order on resume: the presenter refreshes, the fragment registers for sync callbacks, a
     * network check may fetch the profile, and the account rows are redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();

        presenter.refresh();

        AppComponents.getInstance().getSyncServiceHelper().addListener(this);
        NetworkStateChecker.check(this::onNetworkStateChecked);

        refreshSubscriptionViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses whichever progress dialog was stored last, so it does not outlive the paused
        // screen. Unregistering stops service callbacks until the next onResume.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        AppComponents.getInstance().getSyncServiceHelper().removeListener(this);
    }

    /**
     * Both view models come from the activity's provider, so they outlive this fragment's view and
     * are shared with the activity. The presenter is attached before any view exists.
     * restoreSyncState seeds the sync flag from preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ViewModelProvider(getActivity()).get(UserProfileViewModel.class);
        presenter.attachView(this);
        userProfileViewModel = new ViewModelProvider(getActivity()).get(UserProfileActivity.BillingViewModel.class);
        restoreSyncState();
    }

    /**
     * Looks up every view the show methods touch and wires restore and the two account links. It
     * must run before the presenter calls any show method.
     */
    public void initSubscriptionViews(View rootView) {
        managerInfoView = rootView.findViewById(R.id.manager_of_team_info);
        manageLinkView = rootView.findViewById(R.id.team_subscription_manage_link);
        renewalInfoTitle = rootView.findViewById(R.id.team_subscription_renewal_info_title);
        managerUserLayout = rootView.findViewById(R.id.manager_user_layout);
        buySubscriptionLayout = rootView.findViewById(R.id.buy_subscription_layout);
        monthlyButton = rootView.findViewById(R.id.monthly_subscription_button);
        yearlyButton = rootView.findViewById(R.id.yearly_subscription_button);
        monthlyPriceView = rootView.findViewById(R.id.monthly_price_value_title);
        yearlyPriceView = rootView.findViewById(R.id.yearly_price_value_title);
        restoreSubscriptionView = rootView.findViewById(R.id.restore_subscription);
        subscriptionProgress = rootView.findViewById(R.id.progressBarSubscript);
        todayTextView = rootView.findViewById(R.id.textViewToday);

        linkToAccountView = rootView.findViewById(R.id.link_to_account);
        teamTrialInfoLayout = rootView.findViewById(R.id.team_trial_info_layout);

        restoreSubscriptionView.setOnClickListener((View view) -> {
            onRestoreClicked(view);
        });
        manageLinkView.setOnClickListener(view -> onManageLinkClicked(view));
        linkToAccountView.setOnClickListener(view -> onLinkToAccountClicked(view));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // LiveData delivers only to started owners, so billing and premium updates arrive after
        // this method has finished building the views they use.
        LiveData<BillingInfo> subscriptionDataLiveData = userProfileViewModel.getBillingInfo();
        subscriptionDataLiveData.observe(getViewLifecycleOwner(), this::onSubscriptionInfoChanged);

        ViewModelProvider purchaseViewModelProvider = new ViewModelProvider(getActivity());
        PremiumViewModel purchaseViewModel = purchaseViewModelProvider.get(PremiumViewModel.class);
        purchaseViewModel.getPremiumActivated().observe(getViewLifecycleOwner(), this::onPremiumStateChanged);

        theme = AppController.getInstance().getTheme();
        // Theme 0 uses dark grey text, theme 1 white text, and any other theme white text with a
        // translucent disabled colour.
        if (theme == 0) {
            textColorRes = R.color.palette_dark_grey_1;
            disabledTextColorRes = R.color.primary_light_b66;
        } else if (theme == 1) {
            textColorRes = R.color.white;
            disabledTextColorRes = R.color.primary_light_b66;
        } else {
            textColorRes = R.color.white;
            disabledTextColorRes = R.color.white_alpha_38;
        }

        // Forces the container to fill its parent in both directions. This reads the container's
        // existing params, so container must be non-null.
        ViewGroup.LayoutParams contentContainerLayoutParams = container.getLayoutParams();
        contentContainerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        contentContainerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(contentContainerLayoutParams);

        rootView = inflater.inflate(R.layout.user_info_fragment, container, false);

        // Must be assigned before createPasswordRequestDialog, which inflates its view with this
        // field.
        layoutInflater = inflater;

        // The email verification row is set up once here. refreshSubscriptionViews repeats it only
        // while the fragment is visible.
        createPasswordRequestDialog();
        initEmailVerification(rootView);
        initTitleViews(rootView);
        initReloadButton(rootView);
        initSyncTimeView(rootView);
        initSyncLayout(rootView);
        initAwsImportButton(rootView);
        initDigitalOceanImportButton(rootView);

        initSubscriptionViews(rootView);

        initChangePasswordButton(rootView);
        initLogoutButton(rootView);
        init2faItem(rootView);

        ViewDecorator.apply(rootView);

        // Created once per view. Every two-factor method of this fragment relies on it being set.
        userInfoPresenter = new UserInfoPresenter(getActivity());
        userInfoPresenter.setPresenter(presenter);

        // Returns the base layout wrapped around rootView. rootView itself remains the root for
        // every later findViewById in this class.
        return wrapInLayout(rootView, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }
}
