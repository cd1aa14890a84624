/*
 * Models an app sync response as a tree of plain beans on top of BaseResponse: a tenant, a last
 * deploy time and an AppSettings object. AppSettings mixes flat flags and strings with nested
 * groups. The per-platform groups hold setting wrappers built on GenericSetting, where each
 * subclass adds one typed value next to two shared flags. None of the classes has logic beyond
 * getters and setters, so whatever populates the tree decides every value. An absent object field
 * stays null, while an absent primitive keeps false or 0.
 */
package com.velrolio.sdk.smb.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AppSyncResponse extends BaseResponse{

    /**
     * Tenant declares no fields, so this value tells callers only whether a tenant object was
     * present (non-null), not what it contained.
     */
    private Tenant tenant;
    /**
     * Nothing here fixes how text becomes a Date; that is up to whatever fills this bean.
     */
    private Date lastDeployAt;
    private AppSettings appSettings;

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public Date getLastDeployAt() {
        return lastDeployAt;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setAppSettings(AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    public void setLastDeployAt(Date lastDeployAt) {
        this.lastDeployAt = lastDeployAt;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * Abstract, so it is never instantiated on its own; every field below that holds a setting is
     * declared as a concrete subclass, which lets a reflection-based mapper create it. Subclasses
     * inherit the two protected flags, which are false unless set.
     */
    public static abstract class GenericSetting implements Serializable{
        protected boolean canEnforceClientValue;
        protected boolean enforceClientValue;

        public boolean isCanEnforceClientValue() {
            return canEnforceClientValue;
        }

        public boolean isEnforceClientValue() {
            return enforceClientValue;
        }

        public void setCanEnforceClientValue(boolean canEnforceClientValue) {
            this.canEnforceClientValue = canEnforceClientValue;
        }

        public void setEnforceClientValue(boolean enforceClientValue) {
            this.enforceClientValue = enforceClientValue;
        }
    }

    /**
     * Boolean-valued setting; value defaults to false, so an unset value cannot be told apart from
     * an explicit false.
     */
    public static class BooleanSetting extends GenericSetting{
        private boolean value;

        public boolean isValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }
    }

    /**
     * Integer-valued setting; value defaults to 0 when unset, so 0 is ambiguous in the same way.
     */
    public static class IntegerSettings extends GenericSetting{
        private int value;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * String-valued setting; value stays null when it is not supplied.
     */
    public static class StringSettings extends GenericSetting{
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The element type comes from the declaring field: vpnProtocols is ListSettings<String>, so a
     * mapper such as Gson, which reads the field's generic type, builds an ArrayList of strings.
     * Unlike the boolean and integer settings, value can be null.
     */
    public static class ListSettings<T> extends GenericSetting{
        private ArrayList<T> value;

        public ArrayList<T> getValue() {
            return value;
        }

        public void setValue(ArrayList<T> value) {
            this.value = value;
        }
    }

    /**
     * Application settings object that mixes plain top-level fields with the nested groups
     * declared above.
     */
    public static class AppSettings implements Serializable{

        /**
         * Pairs an enabled flag with a day count. afterDays defaults to 0, so a missing count and
         * an explicit 0 look the same, and nothing here checks that the count is positive when
         * enabled is true.
         */
        public static class AutoLogoutSettings implements Serializable{

            private int afterDays;
            private boolean enabled;

            public int getAfterDays() {
                return afterDays;
            }

            public boolean isEnabled() {
                return enabled;
            }

            public void setAfterDays(int afterDays) {
                this.afterDays = afterDays;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }
        }

        /**
         * One independent flag per protocol with no cross-check, so all four may be false or all
         * four true at once.
         */
        public static class AllowVpnProtocolsSettings implements Serializable{
            private boolean ikev2;
            private boolean l2tp;
            private boolean openVpn;
            private boolean pptp;

            public boolean isIkev2() {
                return ikev2;
            }

            public boolean isL2tp() {
                return l2tp;
            }

            public boolean isOpenVpn() {
                return openVpn;
            }

            public boolean isPptp() {
                return pptp;
            }

            public void setIkev2(boolean ikev2) {
                this.ikev2 = ikev2;
            }

            public void setL2tp(boolean l2tp) {
                this.l2tp = l2tp;
            }

            public void setOpenVpn(boolean openVpn) {
                this.openVpn = openVpn;
            }

            public void setPptp(boolean pptp) {
                this.pptp = pptp;
            }
        }

        /**
         * Android-only group; nothing here checks that the value of defaultProtocol is one of the
         * entries in vpnProtocols.
         */
        public static class AndroidSettings implements Serializable{
            private StringSettings defaultProtocol;
            private ListSettings<String> vpnProtocols;

            public StringSettings getDefaultProtocol() {
                return defaultProtocol;
            }

            public ListSettings<String> getVpnProtocols() {
                return vpnProtocols;
            }

            public void setDefaultProtocol(StringSettings defaultProtocol) {
                this.defaultProtocol = defaultProtocol;
            }

            public void setVpnProtocols(ListSettings<String> vpnProtocols) {
                this.vpnProtocols = vpnProtocols;
            }
        }

        /**
         * Settings shared by all platforms. Every entry is a wrapper object that carries the two
         * GenericSetting flags, not a bare primitive. Any group absent from the input leaves its
         * field null, so callers must null-check before reading a value.
         */
        public static class AllPlatformsSettings implements Serializable{
            private BooleanSetting autoUpdate;
            /**
             * Integer-valued, unlike its neighbours. It is held apart from
             * AppSettings.enableAutoLogout, whose AutoLogoutSettings has its own afterDays count;
             * nothing links the two, so they can disagree.
             */
            private IntegerSettings autoLogout;
            private BooleanSetting automaticWiFiSecurity;
            private BooleanSetting connectOnLaunch;
            private BooleanSetting crashReports;
            private BooleanSetting killSwitch;
            private BooleanSetting notifyConnectDisconnect;
            private BooleanSetting publicVpnNetworks;
            /**
             * Boolean wrapper like its neighbours; the name is used as it stands.
             */
            private BooleanSetting snowplowReport;
            private BooleanSetting startMinimized;
            private BooleanSetting vpnAlwaysOn;

            public IntegerSettings getAutoLogout() {
                return autoLogout;
            }

            public BooleanSetting getAutoUpdate() {
                return autoUpdate;
            }

            public BooleanSetting getAutomaticWiFiSecurity() {
                return automaticWiFiSecurity;
            }

            public BooleanSetting getConnectOnLaunch() {
                return connectOnLaunch;
            }

            public BooleanSetting getCrashReports() {
                return crashReports;
            }

            public BooleanSetting getKillSwitch() {
                return killSwitch;
            }

            public BooleanSetting getNotifyConnectDisconnect() {
                return notifyConnectDisconnect;
            }

            public BooleanSetting getPublicVpnNetworks() {
                return publicVpnNetworks;
            }

            public BooleanSetting getSnowplowReport() {
                return snowplowReport;
            }

            public BooleanSetting getStartMinimized() {
                return startMinimized;
            }

            public BooleanSetting getVpnAlwaysOn() {
                return vpnAlwaysOn;
            }

            public void setAutoLogout(IntegerSettings autoLogout) {
                this.autoLogout = autoLogout;
            }

            public void setAutoUpdate(BooleanSetting autoUpdate) {
                this.autoUpdate = autoUpdate;
            }

            public void setAutomaticWiFiSecurity(BooleanSetting automaticWiFiSecurity) {
                this.automaticWiFiSecurity = automaticWiFiSecurity;
            }

            public void setConnectOnLaunch(BooleanSetting connectOnLaunch) {
                this.connectOnLaunch = connectOnLaunch;
            }

            public void setCrashReports(BooleanSetting crashReports) {
                this.crashReports = crashReports;
            }

            public void setKillSwitch(BooleanSetting killSwitch) {
                this.killSwitch = killSwitch;
            }

            public void setNotifyConnectDisconnect(BooleanSetting notifyConnectDisconnect) {
                this.notifyConnectDisconnect = notifyConnectDisconnect;
            }

            public void setPublicVpnNetworks(BooleanSetting publicVpnNetworks) {
                this.publicVpnNetworks = publicVpnNetworks;
            }

            public void setSnowplowReport(BooleanSetting snowplowReport) {
                this.snowplowReport = snowplowReport;
            }

            public void setStartMinimized(BooleanSetting startMinimized) {
                this.startMinimized = startMinimized;
            }

            public void setVpnAlwaysOn(BooleanSetting vpnAlwaysOn) {
                this.vpnAlwaysOn = vpnAlwaysOn;
            }
        }

        /**
         * Flat identity and metadata fields of the settings object follow, mixed with plain
         * top-level flags.
         */
        private String account;
        /**
         * Group shared by every platform; it is a field separate from android below.
         */
        private AllPlatformsSettings all;
        private boolean allowAccessPublicLocation;
        private AllowVpnProtocolsSettings allowVpnProtocols;
        private AndroidSettings android;
        /**
         * Plain string held as given; nothing here reads or checks it.
         */
        private String className;
        private Date createdAt;
        private AutoLogoutSettings enableAutoLogout;
        /**
         * These top-level booleans sit next to similar wrappers inside all (for example
         * enableKillSwitch and all.killSwitch, enableVpnAlwaysOn and all.vpnAlwaysOn). They are
         * separate fields, and no code keeps them in step.
         */
        private boolean enableAutoReconnect;
        private boolean enableAutoUpdate;
        private boolean enableKillSwitch;
        private boolean enableVpnAlwaysOn;
        private boolean enforceAutomaticWiFiSecurity;
        /**
         * id and objectId are two independent strings; neither is derived from the other.
         */
        private String id;
        /**
         * The field itself is named isDefault, so under Gson's default field naming its JSON key
         * is "isDefault". The accessors isDefault() and setDefault() follow the bean pattern for
         * booleans.
         */
        private boolean isDefault;
        private String objectId;

        /**
         * tenantId is only a string; it is not tied to the Tenant object held by the enclosing
         * response.
         */
        private String tenantId;
        private Date updatedAt;

        public String getAccount() {
            return account;
        }

        public AllPlatformsSettings getAll() {
            return all;
        }

        public AllowVpnProtocolsSettings getAllowVpnProtocols() {
            return allowVpnProtocols;
        }

        public AndroidSettings getAndroid() {
            return android;
        }

        public String getClassName() {
            return className;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public AutoLogoutSettings getEnableAutoLogout() {
            return enableAutoLogout;
        }

        public String getId() {
            return id;
        }

        public String getObjectId() {
            return objectId;
        }

        public String getTenantId() {
            return tenantId;
        }

        public Date getUpdatedAt() {
            return updatedAt;
        }

        public boolean isAllowAccessPublicLocation() {
            return allowAccessPublicLocation;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public boolean isEnableAutoReconnect() {
            return enableAutoReconnect;
        }

        public boolean isEnableAutoUpdate() {
            return enableAutoUpdate;
        }

        public boolean isEnableKillSwitch() {
            return enableKillSwitch;
        }

        public boolean isEnableVpnAlwaysOn() {
            return enableVpnAlwaysOn;
        }

        public boolean isEnforceAutomaticWiFiSecurity() {
            return enforceAutomaticWiFiSecurity;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public void setAll(AllPlatformsSettings all) {
            this.all = all;
        }

        public void setAllowAccessPublicLocation(boolean allowAccessPublicLocation) {
            this.allowAccessPublicLocation = allowAccessPublicLocation;
        }

        public void setAllowVpnProtocols(AllowVpnProtocolsSettings allowVpnProtocols) {
            this.allowVpnProtocols = allowVpnProtocols;
        }

        public void setAndroid(AndroidSettings android) {
            this.android = android;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
        }

        /**
         * The parameter is named aDefault, so the assignment needs no this qualifier.
         */
        public void setDefault(boolean aDefault) {
            isDefault = aDefault;
        }

        public void setEnableAutoLogout(AutoLogoutSettings enableAutoLogout) {
            this.enableAutoLogout = enableAutoLogout;
        }

        public void setEnableAutoReconnect(boolean enableAutoReconnect) {
            this.enableAutoReconnect = enableAutoReconnect;
        }

        public void setEnableAutoUpdate(boolean enableAutoUpdate) {
            this.enableAutoUpdate = enableAutoUpdate;
        }

        public void setEnableKillSwitch(boolean enableKillSwitch) {
            this.enableKillSwitch = enableKillSwitch;
        }

        public void setEnableVpnAlwaysOn(boolean enableVpnAlwaysOn) {
            this.enableVpnAlwaysOn = enableVpnAlwaysOn;
        }

        public void setEnforceAutomaticWiFiSecurity(boolean enforceAutomaticWiFiSecurity) {
            this.enforceAutomaticWiFiSecurity = enforceAutomaticWiFiSecurity;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public void setUpdatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
        }
    }

    /**
     * Empty holder with only a public no-argument constructor; it adds no data to the response.
     */
    public static class Tenant {
        public Tenant() {
        }
    }
}
