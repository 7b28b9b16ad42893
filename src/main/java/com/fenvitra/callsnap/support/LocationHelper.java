/*
 * Finds the device position and turns it into one readable place-name field for a caller.
 * requestLocationUpdate(callback) listens to the network and GPS providers. Each fix in
 * onLocationChanged starts a GetAddressTask, which reverse-geocodes in the background: first with
 * the platform Geocoder, then through the Google geocoding web service. On the main thread the
 * task stores the Address and hands the callback the field picked by mLocationSelector, and
 * incLocationSelector then steps through the ten fields that getLocation exposes. The accuracy
 * bound, provider flags, selector and address are state shared between the listener callbacks and
 * the task.
 */
package com.fenvitra.callsnap.support;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenvitra.callsnap.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own listener for both providers, so a single removeUpdates(this) stops network
 * and GPS updates together.
 */
public class LocationHelper implements LocationListener {
    /**
     * The text passed in is the selected field and can be null when the address lacks that field.
     */
    public interface OnLocationCallback {
        void onLocationUpdate(String location);
    }

    final MyApplication mApp;
    static final Boolean LOG=MyApplication.LOG;
    static final int MAX_LOC_SELECTOR=10;
    /**
     * Starting accuracy bound in metres; a fix must be strictly below mMinAccuracy to end
     * listening.
     */
    static final int INITIAL_ACCURACY=150;

    final LocationManager mLocationManager;
    final Geocoder mGeocoder;
    OnLocationCallback mCallback;
    Address mAddress;
    Location mLocation;
    /**
     * 0 means no field is chosen; 1 to 10 pick a field in getLocation.
     */
    int mLocationSelector;
    /**
     * Set from isProviderEnabled when a request starts and cleared on OUT_OF_SERVICE;
     * requestLocationUpdate() registers only providers whose flag is true.
     */
    boolean mProviderNetOkay;
    boolean mProviderGpsOkay;
    /**
     * Raised by 10 for every fix that is not accurate enough, so the requirement loosens the
     * longer listening lasts.
     */
    int mMinAccuracy;

    public LocationHelper(MyApplication application) {
        mApp=application;
        mLocationManager= (LocationManager)mApp.getSystemService( Context.LOCATION_SERVICE );
        mGeocoder=new Geocoder(mApp);
        mMinAccuracy=INITIAL_ACCURACY;
    }

    /**
     * Also drops the callback, so a reverse-geocode task already running still stores its address
     * when it finishes, but invokeCallback then makes no call.
     */
    public void cancelLocationUpdate() {
        mLocationManager.removeUpdates(this);
        mCallback=null;
    }

    /**
     * Selectors 1 to 10 all read mAddress, so it must be non-null for them; any other selector,
     * including 0, returns null without touching it.
     */
    String getLocation( int selector) {
        String loc;
        switch(selector) {
            case 1:
                loc=mAddress.getAddressLine(1);
                break;
            case 2:
                loc=mAddress.getSubThoroughfare();
                break;
            case 3:
                loc=mAddress.getFeatureName();
                break;
            case 4:
                loc=mAddress.getSubAdminArea();
                break;
            case 5:
                loc=mAddress.getSubLocality();
                break;
            case 6:
                loc= mAddress.getPremises();
                break;
            case 7:
                loc= mAddress.getLocality();
                break;
            case 8:
                loc= mAddress.getThoroughfare();
                break;
            case 9:
                loc= mAddress.getAdminArea();
                break;
            case 10:
                loc= mAddress.getCountryName();
                break;
            default:
                loc=null;
                break;
        }
        return loc;
    }

    public int getLocationSelector() {
        return mLocationSelector;
    }

    /**
     * Returns true for the empty string because the loop never runs, so incLocationSelector
     * rejects empty fields as well.
     */
    static boolean isDigit(String str) {
        boolean isDigit=true;
        for( int ii=0 ; ii<str.length() ; ii++) {
            if ( !Character.isDigit( str.charAt(ii))) {
                isDigit=false;
                break;
            }
        }
        return isDigit;
    }

    /**
     * Returns null until a task has delivered an address.
     */
    public String getLocationString() {
        String loc;
        if ( mAddress!=null) {
            loc=getLocation(mLocationSelector);
            if ( LOG) {
                mApp.log("LOC-HELPER, LOCATION " + mLocationSelector + "=" + loc);
            }
        } else {
            loc=null;
        }
        return loc;
    }

    public boolean hasAddress() {
        return mAddress!=null;
    }

    /**
     * Becomes false again once incLocationSelector has run past the last field and reset the
     * selector to 0.
     */
    public boolean hasLocation() {
        return mLocation!=null && mLocationSelector!=0;
    }

    /**
     * Moves to the next field that is non-null and not all digits, checking at most ten selectors
     * and wrapping from 10 back to 1; it reads mAddress, so an address must exist. Example: from 3
     * the increment gives 4; if field 4 is null and field 5 is "12", it ends at 6 when field 6 has
     * text. If no field qualifies, the ten steps bring it back to the first selector it checked.
     * Starting at 10, the increment gives 11 and the selector resets to 0.
     */
    public void incLocationSelector() {
        mLocationSelector++;
        if ( mLocationSelector<=MAX_LOC_SELECTOR) {
            for (int ii = 0; ii< MAX_LOC_SELECTOR; ii++) {
                String loc=getLocation(mLocationSelector);
                // reject all just numeric strings.
                if (loc!=null && !isDigit(loc)) break;
                mLocationSelector++;
                if (mLocationSelector> MAX_LOC_SELECTOR) {
                    mLocationSelector=1;
                }
            }
        } else {
            // reset...
            mLocationSelector=0;
        }
    }

    void invokeCallback() {
        if ( mAddress!=null && mCallback!=null) {
            mCallback.onLocationUpdate(getLocationString());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation=location;
        if (mLocation!=null) {
            if ( LOG) {
                StringBuffer sbuf=new StringBuffer();
                sbuf.append("LOC-HELPER: ");
                if ( location.getAccuracy()<mMinAccuracy) {
                    sbuf.append("location was fine. No more checks.");
                } else {
                    sbuf.append("location not good enough.");
                }
                sbuf.append(" Accuracy was ").append(mLocation.getAccuracy()).append(".");
                sbuf.append(" Acceptable was ").append(mMinAccuracy).append(".");
                sbuf.append(" Provider was ").append(mLocation.getProvider());
                mApp.log( sbuf.toString());
            }
            // Example: with the bound at 150, a 200 m fix keeps listening and raises the bound to
            // 160; a later 155 m fix is under 160 and removes the updates.
            if ( location.getAccuracy()<mMinAccuracy) {
                // we're referenced okay location. Stop watching.
                mLocationManager.removeUpdates(this);
            } else {
                mMinAccuracy+=10;
            }
            // convert lat/lng to city/state/zip
            GetAddressTask task=new GetAddressTask();
            task.execute(mLocation);
        } else {
            if ( LOG) {
                mApp.log("LOC-HELPER: location changed, NULL location");
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if ( LOG) {
            mApp.log("LOC-HELPER: provider disabled " + provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if ( LOG) {
            mApp.log("LOC-HELPER: provider enabled " + provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if ( status== LocationProvider.OUT_OF_SERVICE) {
            if( LOG) {
                mApp.log("LOC-HELPER: status changed : \"" + provider + "\", out of service indefinately");
            }
            if ( LocationManager.GPS_PROVIDER.equals(provider)) {
                mProviderGpsOkay=false;
            } else if ( LocationManager.NETWORK_PROVIDER.equals(provider)) {
                mProviderNetOkay=false;
            }
            mLocationManager.removeUpdates(this);
            if ( (mProviderGpsOkay || mProviderNetOkay) && !hasAddress()) {
                // still have hope, retry
                requestLocationUpdate();
            }
        } else if ( status==LocationProvider.TEMPORARILY_UNAVAILABLE) {
            if (LOG) {
                mApp.log("LOC-HELPER: status changed : \"" + provider + "\", temporarily out of service");
            }
        } else if ( status==LocationProvider.AVAILABLE) {
            if ( LOG) {
                mApp.log("LOC-HELPER: status changed : \"" + provider + "\", available.");
            }
        } else if ( LOG) {
            mApp.log("LOC-HELPER: status changed : " + provider + ", " + status);
        }
    }

    /**
     * Asks each flagged provider for updates every 1000 ms with no minimum distance. Exceptions,
     * such as the SecurityException raised without location permission, are logged rather than
     * thrown.
     */
    void requestLocationUpdate() {
        if ( LOG) {
            mApp.log("LOC-HELPER: request location update from all PROVIDERs.");
        }
        try {
            if ( mProviderNetOkay) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.0f, this);
            }
            if ( mProviderGpsOkay) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, this);
            }
        } catch ( Exception ex) {
            MyApplication.Err( ex);
        }
    }

    /**
     * Resets the selector to the first field and the accuracy bound, and reads which providers are
     * enabled at this moment; a provider enabled later is not used for this request. mAddress is
     * not cleared, so an address from an earlier request still counts for hasAddress.
     */
    public void requestLocationUpdate(OnLocationCallback callback) {
        mCallback=callback;
        mLocationSelector=1;
        mMinAccuracy=INITIAL_ACCURACY;
        mProviderGpsOkay = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mProviderNetOkay =mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        requestLocationUpdate();
    }

    /****************************************************************************
     * helper classes...
     ****************************************************************************/

    class GetAddressTask extends AsyncTask<Location, Void, Address> {
        /**
         * %1$f and %2$f print latitude and longitude with six decimals, and the device language
         * code is appended after language=; for 48.2, 16.37 and German the query ends
         * latlng=48.200000,16.370000&sensor=true&language=de.
         */
        static final String GOOGLE_LOC = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=";

        @Override
        protected Address doInBackground(Location... params) {
            Location loc=params[0];
            Address ret=getAddress1(loc);
            if ( ret==null) {
                ret=getAddress2(loc);
            }
            return ret;
        }

        /**
         * Any exception from the Geocoder, such as an IOException when its backend cannot be
         * reached, is logged and yields null.
         */
        Address getAddress1(Location loc) {
            Address ret1=null;
            try {
                List<Address> list=mGeocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (list!=null && list.size()>0) {
                    ret1=list.get(0);
                }
            } catch ( Exception ex) {
                MyApplication.Err("GEOCODER", ex);
            }
            return ret1;
        }

        /**
         * Returns null when the web request fails or the status is not OK, since the list is then
         * null or empty.
         */
        Address getAddress2( Location loc) {
            Address ret2=null;
            List<Address> list=getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if ( list!=null && list.size()!=0) {
                ret2=list.get(0);
            }
            return ret2;
        }

        List<Address> getFromLocation( double lat, double lng, int maxResult) {
            List<Address> retList = null;
            // Locale.ENGLISH keeps a '.' as the decimal separator in the coordinates whatever the
            // device locale; the device language code is appended as the language parameter.
            String address = String.format(Locale.ENGLISH, GOOGLE_LOC+Locale.getDefault().getLanguage(), lat, lng);
            HttpGet httpGet = new HttpGet(address);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = null;
            JSONObject jsonObject = new JSONObject();
            StringBuilder stringBuilder = new StringBuilder();
            if ( LOG) {
                mApp.log("LOC-HELPER: doing query from google");
            }
            try {
                response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                InputStream stream = entity.getContent();
                // The body is UTF-8, so accented place names are decoded as such.
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                int b;
                while ((b = reader.read()) != -1) {
                    stringBuilder.append((char) b);
                }
                jsonObject = new JSONObject(stringBuilder.toString());
                retList = new ArrayList<>();
                String status = jsonObject.getString("status");
                if ("OK".equalsIgnoreCase(status)) {
                    JSONArray results = jsonObject.getJSONArray("results");
                    for (int ii = 0; ii < results.length(); ii++) {
                        JSONObject result = results.getJSONObject(ii);
                        String indiStr = result.getString("formatted_address");
                        // The Address uses the device default locale, the same language requested
                        // in the URL.
                        Address addr = new Address(Locale.getDefault());
                        addr.setAddressLine(0, indiStr);
                        JSONArray addressComponents = result.getJSONArray("address_components");
                        for (int jj = 0; jj < addressComponents.length(); jj++) {
                            JSONObject indiAddressComponent = addressComponents.getJSONObject(jj);
                            JSONArray types = indiAddressComponent.getJSONArray("types");
                            // A component with an empty types array is skipped. Only the first
                            // type of each component decides which field receives its short_name,
                            // and later types are ignored.
                            if (types.length()==0) {
                                continue;
                            }
                            String type = types.getString(0);
                            String short_name = indiAddressComponent.getString("short_name");
                            if ("street_number".equals(type)) {
                                addr.setThoroughfare(short_name);
                            } else if ("route".equals(type)) {
                                addr.setFeatureName(short_name);
                            } else if ("locality".equals(type)) {
                                addr.setLocality(short_name);
                            } else if ("administrative_area_level_2".equals(type)) {
                                addr.setSubAdminArea(short_name);
                            } else if ("administrative_area_level_1".equals(type)) {
                                addr.setAdminArea(short_name);
                            } else if ("country".equals(type)) {
                                addr.setCountryName(short_name);
                            } else if ("postal_code".equals(type)) {
                                addr.setPostalCode(short_name);
                            } else if ("neighborhood".equals(type)) {
                                addr.setSubThoroughfare(short_name);
                            }
                        }
                        retList.add(addr);
                    }
                } else {
                    MyApplication.Err("LOC-HELPER: google geocode returned: " + status);
                }
            } catch (ClientProtocolException e) {
                MyApplication.Err("Geocode parsing error: ClientProtocolException:", e);
            } catch (IOException e) {
                MyApplication.Err("Geocode parsing error: IOException: ", e);
            } catch (JSONException e) {
                MyApplication.Err("Geocode parsing error: JSONException: ", e);
            } catch (Exception e) {
                MyApplication.Err("Geocode parsing error for address " + address +
                        ", ERROR: ", e);
            }
            return retList;
        }

        @Override
        protected void onPostExecute(Address result) {
            if ( result!=null) {
                mAddress=result;
                if ( LOG) {
                    mApp.log("Address=" + mAddress.toString());
                }
                invokeCallback();
            } else {
                if ( LOG) {
                    mApp.log("NO ADDRESS");
                }
            }
        }
    }
}
