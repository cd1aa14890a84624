/*
 * Singleton client for the VPN service API that also turns downloaded locations into stored VPN
 * profiles. init builds Gson, an OkHttp client with logging and a Bearer-prefixing interceptor,
 * and the Retrofit api. getInstance runs init once before handing the client out. Most request
 * methods enqueue asynchronously and pass results to the caller's Callback, but probe blocks.
 * storeLocations clears all profiles, gathers locations from the favourite, private, public and
 * recommended groups, and records group membership by objectId. It then passes each location to
 * importProfile, which builds, positions and saves one VpnProfile through ProfileManager.
 */
package com.velrolio.sdk.smb;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.SdkPreferences;
import com.velrolio.sdk.VpnLaunchHelper;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.classes.core.ConfigParseError;
import com.velrolio.sdk.classes.core.ProfileParser;
import com.velrolio.sdk.smb.adapter.AclTypeAdapter;
import com.velrolio.sdk.smb.params.LicenseCodeParams;
import com.velrolio.sdk.smb.params.LogoutParams;
import com.velrolio.sdk.smb.response.ACL;
import com.velrolio.sdk.smb.response.AuthResponse;
import com.velrolio.sdk.smb.response.BaseResponse;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.velrolio.sdk.smb.response.Installation;
import com.velrolio.sdk.smb.response.InstallationResponse;
import com.velrolio.sdk.smb.response.VpnLocation;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BraveTroClient {

    /**
     * Used when the system property named below is unset at init time.
     */
    private static final String BASE_URL = "https://api.vpnservice.example";
    /** System property that points the client at another server; read when the client is built. */
    public static final String BASE_URL_PROPERTY = "vpnapi.base_url";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static BraveTroClient instance;
    /**
     * Stays null until init runs. getInstance calls init, but a client built any other way must
     * call it before login or createInstallation.
     */
    private BraveTroApi api;
    private Retrofit retrofit;


    /**
     * Builds the singleton once and runs init on it, so api is set on the returned instance.
     */
    public static synchronized BraveTroClient getInstance() {
        // Only the first call constructs and initialises the client. Later calls return the same
        // object.
        if (instance == null) {
            synchronized (BraveTroClient.class) {
                if (instance == null) {
                    instance = new BraveTroClient();
                    // Runs init before instance is returned, so no caller of getInstance sees a
                    // null api.
                    instance.init();
                }
            }
        }

        return instance;
    }

    /**
     * Runs the request on the calling thread and blocks until a response arrives. Network failures
     * surface as IOException.
     */
    public retrofit2.Response probe(String bearer) throws IOException {
        return this.getInstance().getApi().probe(bearer).execute();
    }

    public void addFavorite(String bearer, String vpnLocationId, Callback<BaseResponse> callback) {
        this.getInstance().getApi().addFavorite(bearer, vpnLocationId).enqueue(callback);
    }

    public void removeFavorite(String bearer, String vpnLocationId, Callback<BaseResponse> callback) {
        this.getInstance().getApi().removeFavorite(bearer, vpnLocationId).enqueue(callback);
    }

    /**
     * The installation id is sent in the JSON body, not in the path.
     */
    public void logout(String bearer, String installationId, Callback<BaseResponse> callback) {
        this.getInstance().getApi().logout(bearer, new LogoutParams(installationId)).enqueue(callback);
    }

    public BraveTroApi getApi() {
        return api;
    }

    /**
     * Uses this object's api directly, without going through getInstance. The udid and token
     * travel as a LicenseCodeParams body with no Authorization header.
     */
    public void login(String udid, String token , Callback<AuthResponse> callback) {
        if (api == null) {
            Log.e("Acme SMB SDK", "Please call init() method before login!");
        }

        api.auth(new LicenseCodeParams(udid, token))
                .enqueue(callback);
    }

    /**
     * The language is the display name of the device's current locale in that same locale, for
     * example "English" on an English device. The version sent is always "1.1.0".
     */
    public void createInstallation(Context context, String installationId, String deviceToken, Callback<InstallationResponse> callback){

        Locale current = context.getResources().getConfiguration().locale;

        Installation installation = new Installation (
                context,
                installationId,
                deviceToken,
                context.getPackageName(),
                current.getDisplayLanguage(),
                "1.1.0"
        );

        // Sent without a token.
        api.createInstallation(installation).enqueue(callback);

    }

    public void fetchConfig(Callback<ConfigResponse> callback) {
        this.getInstance().getApi().config().enqueue(callback);
    }

    public void fetchPrivateLocations(String bearer, Callback<VpnLocationsResponse> callback) {
        this.getInstance().getApi().vpnLocations(bearer,"private").enqueue(callback);
    }

    /**
     * Consumes the head of the queue, so each call fetches the next type and leaves one fewer. An
     * empty queue makes Queue.remove throw NoSuchElementException.
     */
    public void fetchLocations(String bearer, Queue<String> vpnTypes, Callback<VpnLocationsResponse> callback) {
        this.getInstance().getApi().vpnLocations(bearer,vpnTypes.remove()).enqueue(callback);
    }

    public void checkLogin(String bearer, Callback<Void> callback) {
        this.getApi().loginCheck(bearer).enqueue(callback);
    }

    /**
     * Builds one VpnProfile from a location and stores it. The Boolean flags may be null, which is
     * what the map lookups in storeLocations return for an absent id, and null becomes false.
     * Parse or read errors are only logged, and nothing is stored for that location.
     */
    public void importProfile(Context context, VpnLocation location, ConfigResponse.Data.Config appConfig, Boolean isFavorite, Boolean isPrivate, Boolean isPublic,  Boolean isRecommended, Boolean isNearest){

        ProfileManager pm = ProfileManager.getInstance(context);

        ProfileParser confparser =     new ProfileParser();

        String configContent = location.getOvpnConfig();

        // The location's own config takes precedence. The app template is used only when that
        // config is absent and appConfig is given. With neither, nothing is imported.
        if (configContent == null && appConfig == null) return;
        if( configContent == null && appConfig != null) {
            // String.replace swaps every literal "{$DNS}" in the config for the location's DNS
            // name.
            configContent = appConfig.getOpenvpnTemplate().replace("{$DNS}", location.getDns());
        }else {
            configContent = configContent.replace("{$DNS}", location.getDns());
        }

        String name = location.getName();
        VpnProfile np = null;
        try {
            // Parsing must come first, because convertProfile builds the profile from the parsed
            // state.
            confparser.parseConfig(new StringReader(configContent));
            np = confparser.convertProfile();

            // Keying the UUID to the location's objectId gives the same location the same UUID on
            // every import.
            np.setUUID(location.getObjectId());
            np.mFlagImageUrl = location.getIcon().getUrl();
            np.mMapImageUrl = location.getIcon().getUrl();

            np.isFavorite = (isFavorite == null) ? false : isFavorite;
            np.isPrivate = (isPrivate == null) ? false : isPrivate;
            np.isPublic = (isPublic == null) ? false : isPublic ;
            np.isMostRecommended = (isRecommended == null) ? false : isRecommended;
            // Passed unboxed from a Boolean. storeLocations always supplies true or false here.
            np.isNearest = isNearest;
            np.isAutomatic = isNearest;
            // longitude
            np.mMapImagePx = (float) ((location.getGeoPoint().getLongitude() + 180) / 360);

            // latitude (Mercator projection)
            double latitude = location.getGeoPoint().getLatitude();
            double latRad = latitude * (Math.PI / 180);
            float merc = (float) (Math.log (Math.tan (Math.PI / 4 + 0.5 * latRad)));
            // Worked values: latitude 0 gives merc 0 and Py 0.66. Latitude 45 gives merc ≈ 0.881,
            // and 2.2 × (0.3 − 0.140) ≈ 0.351. Latitude -45 gives ≈ 0.969, which is clamped to
            // 0.81.
            np.mMapImagePy = (float) (2.2 * (0.3 - merc / (2 * Math.PI)));


            // Keeps Py within 0.19..0.81. Px needs only an upper bound, since longitude ≥ -180
            // already keeps it at 0 or above.
            if( np.mMapImagePy > 0.81)
            {
                np.mMapImagePy = (float) 0.81;
            }
            if( np.mMapImagePy < 0.19)
            {
                np.mMapImagePy = (float) 0.19;
            }
            if( np.mMapImagePx > 0.9){
                np.mMapImagePx = (float) 0.90;
            }


            np.mName = name;
            np.mIkev2ServerName = location.getDns();
            np.mPrimaryDns = location.getDns();
            np.mAlternateDns = location.getAlternateDns();

            // Adds the profile, saves it, then saves the profile list, so that the list written
            // includes this profile.
            pm.addProfile(np);
            pm.saveProfile(context, np);
            pm.saveProfileList(context);

        } catch (IOException e) {
            Log.d("Acme SMB SDK",  "Error reading config file");
        }catch( ConfigParseError cpe) {
            Log.d("Acme SMB SDK",  "Error parsing config file");
            Log.d("Acme SMB SDK",  cpe.getLocalizedMessage());
        }
    }

    /**
     * Profiles are reset before the null check, so a null locations argument leaves no profiles at
     * all. A location listed in several groups is imported once per group, each time with all of
     * its flags.
     */
    public void storeLocations(Context context, VpnLocationsResponse.Data.VpnLocations locations, ConfigResponse.Data.Config appConfig) {

        ProfileManager pm = ProfileManager.getInstance(context);
        pm.resetProfiles(context);

        // A raw list that holds VpnLocation objects, hence the cast when reading it back.
        ArrayList locationList = new ArrayList();

        HashMap<String, Boolean> favorite_profiles =       new HashMap<>();
        HashMap<String, Boolean> public_profiles =       new HashMap<>();
        HashMap<String, Boolean> private_profiles =       new HashMap<>();
        HashMap<String, Boolean> recommended_profiles =       new HashMap<>();

        if (locations == null) {
            return;
        }
        if( locations.getFavorite() != null ) {
            for (int i = 0; i < locations.getFavorite().size(); i++) {
                VpnLocation location = locations.getFavorite().get(i);
                favorite_profiles.put(location.getObjectId(), true);
                locationList.add(location);
            }
        }
        if( locations.getPrivate() != null) {
            for (int i = 0; i < locations.getPrivate().size(); i++) {
                VpnLocation location = locations.getPrivate().get(i);
                private_profiles.put(location.getObjectId(), true);
                locationList.add(location);
            }
        }
        if( locations.getPublic() != null) {
            for (int i = 0; i < locations.getPublic().size(); i++) {
                VpnLocation location = locations.getPublic().get(i);
                public_profiles.put(location.getObjectId(), true);
                locationList.add(location);
            }
        }
        if(locations.getRecommended() != null) {
            for (int i = 0; i < locations.getRecommended().size(); i++) {
                VpnLocation location = locations.getRecommended().get(i);
                recommended_profiles.put(location.getObjectId(), true);
                locationList.add(location);
            }
        }

        // The favourite flags are kept for later imports of single groups (ExpiredReceiver).
        SdkPreferences.getInstance(context).setServerFlags(favorite_profiles);

        // iterate thru locations in local array
        for(int i = 0; i< locationList.size(); i++ ) {
            VpnLocation location = (VpnLocation) locationList.get(i);

            // When there is no nearest location, the id is null and equals returns false for every
            // location.
            String nearest_objectId = (locations.getNearest() == null) ? null : locations.getNearest().getObjectId();

            importProfile(
                    context,
                    location,
                    appConfig,
                    favorite_profiles.get(location.getObjectId()),
                    private_profiles.get(location.getObjectId()),
                    public_profiles.get(location.getObjectId()),
                    recommended_profiles.get(location.getObjectId()),
                    (location.getObjectId().equals(nearest_objectId)) ? true : false
            );
        }

        // appConfig is read here for its configs-updated time, which is saved through
        // VpnLaunchHelper after all imports.
        Date configsUpdatedAt = appConfig.getVpnConfigsUpdatedAt();
        VpnLaunchHelper.getInstance();
        VpnLaunchHelper.saveConfigsUpdatedAt(context, configsUpdatedAt);

        // Runs once, after every location has been imported and saved.
        pm.refreshProfiles(context);
        Log.d("Acme SMB SDK", "configs loaded: " + pm.getProfiles());
    }

    public void init(){

        // Lenient parsing accepts JSON that is not strictly well-formed. The quoted 'Z' in the
        // date pattern is matched as a literal letter, not parsed as a time zone.
        Gson gson = new GsonBuilder()
                .setLenient()
                .registerTypeAdapter(ACL.class, new AclTypeAdapter())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request line, and the response status, time and size, not headers or
        // bodies.
        logging.setLevel( HttpLoggingInterceptor.Level.BASIC );    //Log Level - Basic, Headers, Body
        httpClient.addInterceptor(logging);


        // Prefixes a raw Authorization header value with "Bearer "
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                String auth = chain.request().header("Authorization");

                if (auth != null) {
                    Request request = original.newBuilder()
                            .header("Authorization", "Bearer " + auth)
                            .build();

                    return chain.proceed(request);
                }
                return chain.proceed(original);

            }
        });

        // The base URL property is read only here, so changing it after init has no effect on this
        // client. Both read and connect timeouts are 20 seconds.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                .client(httpClient
                        .readTimeout(20, TimeUnit.SECONDS)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();


        api = retrofit.create(BraveTroApi.class);
    }
}
