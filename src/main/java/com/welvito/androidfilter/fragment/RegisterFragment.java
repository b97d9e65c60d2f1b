/*
 * Runs the registration screen: it collects a site key, hostname and local domain list, validates
 * them, and asks the server for a client ID. A tap or long tap starts beginRegister, which runs a
 * chain of checks and may stop to ask for permissions. onRequestPermissionsResult calls it again
 * when the answers arrive, and shared flags let it resume in the same mode. On each resume, a site
 * key from managed app restrictions is loaded and starts registration without prompting. Success
 * stores the returned IDs, hostname and domains in Preferences.
 */
package com.welvito.androidfilter.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.activity.MainActivity;
import com.welvito.androidfilter.api.API;
import com.welvito.androidfilter.api.model.useragent.RegisterResponse;
import com.welvito.androidfilter.dialog.AgreementDialog;
import com.welvito.androidfilter.util.HostnameProvider;
import com.welvito.androidfilter.util.LogFactory;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterFragment extends Fragment {
    private static final String LOG_TAG = "[RegisterFragment]";

    /**
     * Request codes that let onRequestPermissionsResult tell the phone-state request apart from
     * the accounts and contacts request.
     */
    public static final int REQUEST_TELEPHONY_PERMISSION = 2;
    public static final int REQUEST_ACCOUNT_PERMISSION = 3;

    private EditText siteKey, hostname, localDomains;
    private Button register;
    private RestrictionsManager restrictionsManager;

    /**
     * State carried across the asynchronous permission and network round trips: a hostname lookup
     * waiting on phone-state permission, a client ID request in flight, the account prompt already
     * shown once, and whether the last attempt came from a long tap.
     */
    private boolean waitingForHostname = false, isRequestingClientIDRunning = false, askedAccountAccess = false, isAutoregistering = false;
    /**
     * Set by parseMdmSettings to a trimmed 24-character key; nothing here resets it to null, so
     * once seen it stays the fallback key.
     */
    private String mdmSiteKey = null;

    // Validates a comma-separated list of domains; the second pattern matches a single entry
    // that does not start with a dot. The first is possessive, so a failing match cannot backtrack
    // through every way of splitting an entry.
    private final Pattern localDomainsPattern = Pattern.compile("(?:(\\s*+[^\\s,]++\\s*+),?+)*+");
    private final Pattern localDomainsParsePattern = Pattern.compile("\\s*[^\\s,.][^\\s,]*\\s*");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register, container, false);

        siteKey = view.findViewById(R.id.field_site_key);
        hostname = view.findViewById(R.id.field_hostname);
        localDomains = view.findViewById(R.id.field_local_domains);
        register = view.findViewById(R.id.register);

        if (Preferences.isSiteKeySet(requireContext())) {
            siteKey.setText(Preferences.getSiteKey(requireContext()));
        }

        if (Preferences.isHostnameSet(requireContext())) {
            hostname.setText(Preferences.getHostname(requireContext()));
        }

        // A long tap passes fromLongTap, which lets registration go ahead even when neither a
        // typed nor a managed key is available.
        register.setOnClickListener(_view -> beginRegister(true, false));
        register.setOnLongClickListener(_view -> {
            beginRegister(true, true);
            return true;
        });

        view.findViewById(R.id.howToFindKey).setOnClickListener(_view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/deployments/user-agents/install"))));

        register.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonTextColorPrimary)));

        // Until a client ID is stored, this non-cancelable agreement dialog appears each time the
        // view is created.
        if (!Preferences.isClientIDSet(requireContext())) {
            Dialog dialog = new AgreementDialog(getContext());
            dialog.setCancelable(false);
            dialog.show();
        }

        return view;
    }

    private void beginRegister(boolean shouldPromptForHostname, boolean fromLongTap) {
        LogFactory.writeMessage(getContext(), LOG_TAG, "Beginning register" );

        String sk = siteKey.getText().toString().trim();
        String host = hostname.getText().toString();

        // Any typed key that is not exactly 24 characters is replaced by the managed key, which
        // may be null. Example: a 10-character entry with no managed key gives sk = null, which a
        // tap rejects and a long tap accepts.
        if (sk.length() != 24)
            sk = mdmSiteKey;

        LogFactory.writeMessage(getContext(), LOG_TAG, "Using Key '" + sk + "'" );

        // Stored before the checks so that a later permission result resumes with the same
        // long-tap mode.
        isAutoregistering = fromLongTap;

        // Only the first matching branch acts, in this order: request in flight, bad key, blank
        // hostname, one-time account prompt, invalid domain list, and then the request itself.
        if (isRequestingClientIDRunning)
            showRegisterError("Already requesting one, please wait");
        else if (!isSitekeyValid(sk, fromLongTap))
            showRegisterError("The sitekey is invalid");
        else if (!isHostnameValid(host.trim())){
            // A blank hostname is replaced by a device identifier. When managed settings started
            // the attempt and only the default identifier is available, nothing happens. When the
            // provider reports it is waiting for permission, the attempt stops here and resumes in
            // onRequestPermissionsResult.
            String id = HostnameProvider.getDeviceUniqueIdentifier(this, shouldPromptForHostname);

            if (shouldPromptForHostname || !id.equals(HostnameProvider.DEFAULT_HOSTNAME)) {

                if (!id.equals(HostnameProvider.HOSTNAME_REQUESTING_PERMISSION)) {
                    this.hostname.setText(id);
                    requestClientID(sk, id);
                } else {
                    waitingForHostname = true;
                }
            }
        } else if (!askedAccountAccess) {
            // Set before asking so the prompt appears once; the result calls beginRegister again,
            // which then skips this branch whether or not access was granted.
            askedAccountAccess = true;
            requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS}, REQUEST_ACCOUNT_PERMISSION);
        } else if (!localDomainsValid()){
            Toast.makeText(requireContext(), R.string.register_error_localdomains, Toast.LENGTH_LONG).show();
        } else {
            LogFactory.writeMessage(getContext(), LOG_TAG, "Requesting client ID" );
            requestClientID(sk, host);
        }
    }

    private boolean isHostnameValid(String hostname) {
        return !hostname.trim().isEmpty();
    }

    /**
     * A non-blank key must trim to 24 characters; a null or blank key passes only when haveMdm,
     * which callers fill with the long-tap flag, is true.
     */
    private boolean isSitekeyValid(String sitekey, boolean haveMdm) {
        return sitekey != null && sitekey.trim().length() != 0 ?
                sitekey.trim().length() == 24 :
                haveMdm;
    }

    /**
     * Example: empty text and "a.local, b" match, while "a,,b" and ",a" fail, because each entry
     * needs at least one character that is neither whitespace nor a comma.
     */
    private boolean localDomainsValid() {
        return localDomainsPattern.matcher(localDomains.getText().toString()).matches();
    }

    /**
     * The restrictions service is looked up once and cached; if the fragment is not attached yet,
     * the method returns without touching the fields.
     */
    private void parseMdmSettings() {
        if (restrictionsManager == null) {
            Activity activity = getActivity();

            if (activity == null)
                return;

            restrictionsManager = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
        }

        Bundle settings = restrictionsManager.getApplicationRestrictions();

        if (settings != null && settings.containsKey("siteKey")) {
            String siteKey = settings.getString("siteKey");

            if (siteKey != null && siteKey.trim().length() == 24) {
                LogFactory.writeMessage(getContext(), LOG_TAG, "Using key " + siteKey + " from MDM." );
                mdmSiteKey = siteKey.trim();
            } else {
                LogFactory.writeMessage(getContext(), LOG_TAG, "Using no key from MDM." );
            }
        } else {
            LogFactory.writeMessage(getContext(), LOG_TAG, "Using no key from MDM." );
        }

        // Because this runs on every resume, each return to the screen with a managed key starts
        // another attempt, with hostname prompting turned off.
        if (mdmSiteKey != null) {
            siteKey.setHint(R.string.hint_site_key_mdm);
            beginRegister(false, false);
        } else {
            siteKey.setHint(R.string.hint_site_key);
        }
    }

    /**
     * Persists the returned IDs and the hostname that was used, pushes agent info, and asks the
     * host activity, cast to MainActivity, to redraw if the fragment is still attached.
     */
    private void processRegisterResponse(Context context, RegisterResponse response, String host) {
        LogFactory.writeMessage(getContext(), LOG_TAG, "ClientID request successful: " + response );
        Toast.makeText(context, "ClientID request successful: " + response, Toast.LENGTH_LONG).show();

        Preferences.setClientID(context, response.getId());
        Preferences.setSiteID(context, response.getSiteID());
        Preferences.setGdprFlag(context, response.getGdpr());
        Preferences.setHostname(context, host);

        API.updateAgentInfo(context);

        FragmentActivity activity = getActivity();

        if (activity != null)
            ((MainActivity) activity).updateContent();
    }

    /**
     * The in-flight flag is set before the call and cleared by every callback, which is what
     * blocks duplicate requests. A non-null key is saved before the outcome is known, so it
     * persists even if the request fails.
     */
    private void requestClientID(String sitekey, String host) {
        final Context context = requireContext();
        Toast.makeText(context, "Requesting client ID ...", Toast.LENGTH_SHORT).show();
        LogFactory.writeMessage(context, LOG_TAG, "Registering with host '" + host + "' and key: " + sitekey );

        API.RegisterCallback callback = new API.RegisterCallback() {
            @Override public void registerFailed(String message) {
                isRequestingClientIDRunning = false;

                LogFactory.writeMessage(context, LOG_TAG, "ClientID request failed (" + message + ")" );
                Toast.makeText(context, "ClientID request failed: " + message, Toast.LENGTH_LONG).show();
            }

            @Override public void registerRequestFailed(Throwable error) {
                isRequestingClientIDRunning = false;

                LogFactory.writeMessage(context, LOG_TAG, "ClientID request failed sending (" + error.getMessage() + ")" );
                Toast.makeText(context, "ClientID request failed (" + error.getMessage() + ")", Toast.LENGTH_LONG).show();
            }

            @Override public void registerResponse(RegisterResponse response) {
                isRequestingClientIDRunning = false;
                setLocalDomains(context);
                processRegisterResponse(context, response, host);
            }
        };

        isRequestingClientIDRunning = true;

        if (sitekey != null)
            Preferences.setSiteKey(context, sitekey);

        API.requestClientID(context, sitekey, callback);
    }

    /**
     * Each find() takes one entry, skipping leading dots, commas and whitespace, then trims it and
     * removes one final dot; the set collapses repeats. Example: "a.local, .b, c.example." gives
     * {"a.local", "b", "c.example"}.
     */
    private void setLocalDomains(Context context) {
        Matcher parser = localDomainsParsePattern.matcher(localDomains.getText());

        Set<String> domains = new HashSet<>();

        while (parser.find())
            domains.add(parser.group().trim().replaceAll("\\.$", ""));

        Preferences.setLocalUserDomains(context, domains);
    }

    private void showRegisterError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        parseMdmSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An account-permission result always retries registration. A granted phone-state
        // permission fetches the pending hostname. A denied one requests READ_PHONE_STATE again
        // through the activity. An interrupted request, with no results, changes nothing.
        if (requestCode != REQUEST_TELEPHONY_PERMISSION) {
            if (requestCode == REQUEST_ACCOUNT_PERMISSION)
                beginRegister(true, isAutoregistering);
        } else if (grantResults.length == 0)
            return;
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The identifier is fetched again now that permission is granted, and it is saved and
            // shown before registration resumes.
            if (waitingForHostname) {
                String id = HostnameProvider.getDeviceUniqueIdentifier(this, true);
                Preferences.setHostname(requireContext(), id);
                hostname.setText(id);
                beginRegister(true, isAutoregistering);
            }

            waitingForHostname = false;

        } else
            ActivityCompat.requestPermissions(requireActivity(), new String[] {Manifest.permission.READ_PHONE_STATE}, RegisterFragment.REQUEST_TELEPHONY_PERMISSION);
    }
}
