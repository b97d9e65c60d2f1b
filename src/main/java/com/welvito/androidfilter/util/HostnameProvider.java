package com.welvito.androidfilter.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welvito.androidfilter.fragment.RegisterFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This class tries its best to find a unique identifier of the device it is running on.
 * If it is not possible to determine such an ID, a fixed String defined in {@link #DEFAULT_HOSTNAME} will be used as last resort.
 * For best effectiveness, it is recommended to declare the permission for accessing the telephony functions.
 * If in any case this does not generate the desired output you can also build a custom solution.
 */
public class HostnameProvider {

    /**
     * Public and mutable, so callers may reorder or trim it before a lookup. Both lookups walk it
     * front to back and return the first non-empty value. MEID is defined in IDType but is tried
     * only if it is added here.
     */
    public static final List<IDType> identificationOrder = new ArrayList<>(); // This is the list that defines in which order the IDs are tried to gather.
    public static final String DEFAULT_HOSTNAME = "android_device"; // This is the default Hostname returning as last resort.
    public static final String HOSTNAME_REQUESTING_PERMISSION = "requesting permission for accessing this IDType.";

    static {
        // Serial comes first, then the Android ID, then the telephony IDs.
        identificationOrder.add(IDType.SERIAL);
        identificationOrder.add(IDType.ANDROID_ID);
        identificationOrder.add(IDType.SUBSCRIBER_ID);
        identificationOrder.add(IDType.IMEI);
        identificationOrder.add(IDType.DEVICE_ID);
    }

    public enum IDType{
        /**
         * SERIAL needs the phone state permission only from Android O on, where Build.getSerial()
         * replaces Build.SERIAL. The flag is fixed when the enum is loaded.
         */
        SERIAL(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O,0),
        ANDROID_ID(false,0),
        /**
         * A required version of 0 allows every version. IMEI and MEID are skipped below O because
         * getImei() and getMeid() exist only from O on.
         */
        IMEI(true, Build.VERSION_CODES.O),
        DEVICE_ID(true,0),
        MEID(true, Build.VERSION_CODES.O),
        SUBSCRIBER_ID(true,0);

        private final boolean requiresTelephonePermission;
        private final int requiredAndroidVersion;

        IDType(boolean requiresTelephonePermission, int requiredAndroidVersion){
            this.requiresTelephonePermission = requiresTelephonePermission;
            this.requiredAndroidVersion = requiredAndroidVersion;
        }

        public boolean isRequiresTelephonePermission() {
            return requiresTelephonePermission;
        }
    }

    /**
     * Determines the ID by {@link #identificationOrder}, starting from its first entry.
     * If it is not possible to determine such an ID, a fixed String defined in {@link #DEFAULT_HOSTNAME} will be used as last resort.
     * @param fragment The parental fragment for getting the phone state permission.
     * @param askPermission whether the permission should be requested for IDTypes that need it.
     * @return The determined ID.
     */
    public static String getDeviceUniqueIdentifier(Fragment fragment, boolean askPermission){
        // With an empty order, the start falls back to SERIAL. The overload then finds nothing to
        // loop over and returns DEFAULT_HOSTNAME.
        return getDeviceUniqueIdentifier(fragment,((identificationOrder.size() > 0)? identificationOrder.get(0) : IDType.SERIAL), askPermission);
    }
    /**
     * Tries to find an ID from {@link #identificationOrder} without requesting any permission.
     * If it is not possible to determine such an ID, a fixed String defined in {@link #DEFAULT_HOSTNAME} will be used as last resort.
     * @param context A {@link Context} for getting the {@link android.telephony.TelephonyManager}.
     * @return The determined ID.
     */
    public static String getDeviceUniqueIdentifierWithoutAskingPermissions(Context context){
        // Types that need the permission are still tried here. Without the grant they throw
        // SecurityException, which is logged, and the next type is tried.
        String hostnameAttempt;
        for(int i = 0; i < identificationOrder.size();i++){
            try{
                IDType idType = identificationOrder.get(i);
                if(idType.requiredAndroidVersion > Build.VERSION.SDK_INT) continue;
                switch (idType){
                    case SERIAL:
                        hostnameAttempt = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?Build.getSerial():Build.SERIAL);
                        break;
                    case ANDROID_ID:
                        hostnameAttempt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        break;
                    case SUBSCRIBER_ID:
                        hostnameAttempt = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
                        break;
                    case IMEI:
                        hostnameAttempt = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
                        break;
                    case DEVICE_ID:
                        hostnameAttempt = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        break;
                    case MEID:
                        hostnameAttempt = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getMeid();
                        break;
                    default:
                        hostnameAttempt = "";
                }
                // A null or empty result falls through to the next type.
                if(!TextUtils.isEmpty(hostnameAttempt)) return hostnameAttempt;
            }catch (SecurityException se){
                se.printStackTrace();
            }
        }
        return DEFAULT_HOSTNAME;
    }

    /**
     * Determines the ID by {@link #identificationOrder}, starting from the given IDType.
     * If the permission has to be requested, this returns {@link #HOSTNAME_REQUESTING_PERMISSION} right away.
     * If it is not possible to determine such an ID, a fixed String defined in {@link #DEFAULT_HOSTNAME} will be used as last resort.
     * @param fragment The parental fragment for getting the phone state permission.
     * @param startFromThisIDType The ID type in {@link #identificationOrder} to start from; the first one is used if it is not in the list.
     * @param askPermission whether the permission should be requested for IDTypes that need it.
     * @return The determined ID.
     */

    @SuppressLint({"NewApi", "HardwareIds"})
    public static String getDeviceUniqueIdentifier(Fragment fragment, IDType startFromThisIDType, boolean askPermission){
        String hostnameAttempt;
        // Entries before the start type are never tried. An IDType not in the list starts at index
        // 0.
        for(int loopIndex = identificationOrder.indexOf(startFromThisIDType) >= 0? identificationOrder.indexOf(startFromThisIDType) : 0; loopIndex < identificationOrder.size(); loopIndex++){
        try{
            IDType idType = identificationOrder.get(loopIndex);
            //request the permission if required and allowed
            if(idType.requiresTelephonePermission && askPermission) {
                // requireActivity() throws IllegalStateException when the fragment is not
                // attached, and that exception is not caught here.
                if(ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                    // The request completes asynchronously. The marker string tells the caller that
                    // no ID was determined yet.
                    fragment.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, RegisterFragment.REQUEST_TELEPHONY_PERMISSION);
                    return HOSTNAME_REQUESTING_PERMISSION;
                }
            }else if(idType.requiresTelephonePermission){
                //skip IDTypes that need the permission when asking for it is not allowed
                continue;
            }
            // The version check runs after the permission step, so a type that cannot be used on
            // this version can still trigger the request.
            if(idType.requiredAndroidVersion > Build.VERSION.SDK_INT) continue;

            switch (idType){
                case SERIAL:
                    hostnameAttempt = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?Build.getSerial():Build.SERIAL);
                    break;
                case ANDROID_ID:
                    hostnameAttempt = Settings.Secure.getString(fragment.requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                    break;
                case SUBSCRIBER_ID:
                    hostnameAttempt = ((TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
                    break;
                case IMEI:
                    hostnameAttempt = ((TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE)).getImei();
                    break;
                case DEVICE_ID:
                    hostnameAttempt = ((TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    break;
                case MEID:
                    hostnameAttempt = ((TelephonyManager) fragment.requireActivity().getSystemService(Context.TELEPHONY_SERVICE)).getMeid();
                    break;
                default:
                    hostnameAttempt = "";
            }
            if(!TextUtils.isEmpty(hostnameAttempt)) return hostnameAttempt;
        }catch (SecurityException se){
            // A denied or revoked permission ends up here. The loop then moves on to the next
            // type.
            se.printStackTrace();
        }
        }
        return DEFAULT_HOSTNAME;
    }
}
