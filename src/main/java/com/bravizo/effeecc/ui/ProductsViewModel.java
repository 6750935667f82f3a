/*
 * Keeps the user's product list for the screen that shows it. requestProducts fetches the
 * registered products from the product endpoint with a token header built from the stored user. It
 * replaces mProdList with the parsed entries, starts a UDP discovery and publishes the list. When
 * discovery reports back, onUDPReceiverTaskFinishGettingData filters the devices and copies IP,
 * MAC and version onto products with the same serial. For each unknown serial it reads the device
 * identity over a local session, sets its time and registers it on the server, adding it to the
 * list on success. Both paths share mProdList, the same object handed to observers.
 */
package com.bravizo.effeecc.ui;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravizo.effeecc.CLDevice;
import com.bravizo.effeecc.UdpReceiverTask;
import com.bravizo.effeecc.app.EndPoints;
import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.helper.DebugLog;
import com.bravizo.effeecc.models.ProductIdentity;
import com.bravizo.effeecc.models.ProductWeb;
import com.bravizo.effeecc.models.User;
import com.bravizo.effeecc.repositories.LocalProductsRepo;
import com.bravizo.effeecc.repositories.ResultHandler;
import com.bravizo.effeecc.repositories.WebProductsRepo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the UdpReceiverTask delegate, so discovery results come back into this same instance and
 * its shared list.
 */
public class ProductsViewModel extends ViewModel implements UdpReceiverTask.TaskDelegate{

    /**
     * Each refresh passes the mProdList reference itself, not a copy, so observers hold the list
     * that later updates change in place.
     */
    private final MutableLiveData<ArrayList<ProductWeb>> doListRefresh;
    private final MutableLiveData<Boolean> isSearching;
    /**
     * Gate for requestProducts; it starts false and nothing in this class sets it, so a caller
     * must set it true before products are fetched.
     */
    public Boolean isOnline;
    ArrayList<ProductWeb> mProdList;
    /**
     * Filtered devices from the latest discovery only; cleared and refilled on each result.
     */
    ArrayList<CLDevice> devicesList;

    public ProductsViewModel() {
        doListRefresh = new MutableLiveData<>();
        isSearching = new MutableLiveData<>();
        this.isOnline = false;
        this.mProdList = new ArrayList<>();
        devicesList = new ArrayList<>();
    }

    private void refreshList(ArrayList<ProductWeb> products) {
        // setValue is the main-thread setter of LiveData, so every caller of refreshList and
        // updateSearching must run on that thread.
        doListRefresh.setValue(products);
    }

    public LiveData<ArrayList<ProductWeb>> getListRefresh() {
        return doListRefresh;
    }

    private void updateSearching(Boolean searching) {
        isSearching.setValue(searching);
    }

    public LiveData<Boolean> getIsSearching() {
        return isSearching;
    }

    @Override
    public void onUDPReceiverTaskFinishGettingData(ArrayList<CLDevice> devList) {
        // Cleared first, so the search indicator stops even when no device passes the filter
        // below.
        updateSearching(false);
        // Devices from earlier discoveries are dropped; only this round's are matched.
        devicesList.clear();
        for (CLDevice dev : devList) {
            // Keeps a device only if its vendor is kVendorEffe and its serial starts with neither
            // "SIWIFI" nor "Ch2GAT". Failing any one test drops it.
            if (!(dev.getSerial().startsWith("SIWIFI") || dev.getSerial().startsWith("Ch2GAT") || dev.getVendor() != CLDevice.kVendorEffe)) {
                devicesList.add(dev);
            }
        }
        // Matching is by exact serial, and break keeps the first match. Example: a device with
        // serial X and products [X, Y] updates the first entry and is not registered.
        for (CLDevice dev : devicesList) {
            Boolean found = false;
            for (ProductWeb prod : mProdList) {
                if (dev.getSerial().equals(prod.getSerial())) {
                    prod.setIpAddr(dev.getIp());
                    prod.setMacAddr(dev.getMac());
                    prod.setVersion(dev.getVersion());
                    found = true;
                    break;
                }
            }
            // No listed product has this serial, so the device goes through identity reading and
            // server registration.
            if (!found) {
                DebugLog.d("Effe ECC", "New product found to be registered");
                // save in the web backend
                final ProductWeb tempProd = new ProductWeb(dev.getSerial(), dev.getIp(), dev.getMac(), dev.getVersion());
                // A new repo per unknown device: its session is opened before getIdentity and
                // stopped on each callback path of getIdentity and setTime.
                final LocalProductsRepo localRepo = new LocalProductsRepo();
                localRepo.startSession(tempProd);
                // If the identity cannot be read, the session ends and this device is not
                // registered in this round.
                localRepo.getIdentity(new ResultHandler<ProductIdentity>() {
                    @Override
                    public void onSuccess(final ProductIdentity identity) {
                        // On this path the session is closed only from setTime's callbacks.
                        localRepo.setTime(new ResultHandler<Boolean>() {
                            @Override
                            public void onSuccess(Boolean value) {
                                localRepo.stopSession();
                            }

                            @Override
                            public void onFailure(Exception e) {
                                localRepo.stopSession();
                            }
                        });
                        // Example: serial ABC gives the description effe-ABC, and the product code
                        // is taken from identity.type.
                        String descr = "effe-" + tempProd.getSerial();
                        tempProd.setCode(identity.type);
                        tempProd.setDescription(descr);
                        // Registration starts as soon as the identity is known, without waiting
                        // for setTime to finish.
                        WebProductsRepo.registerProductToServer(tempProd, new ResultHandler<Boolean>() {
                            @Override
                            public void onSuccess(Boolean value) {
                                DebugLog.d("Effe ECC", "New product succesfully registered");
                                // Added only after the server accepts it; on failure the device
                                // stays out of the list and counts as new again on the next
                                // discovery.
                                mProdList.add(tempProd);
                                refreshList(mProdList);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                DebugLog.d("Effe ECC", "New product registration failed");
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        localRepo.stopSession();
                    }
                });
            }
        }
    }

    /**
     * Called after a successful product parse. The task runs on the shared thread pool, not the
     * serial AsyncTask executor, so it is not queued behind other AsyncTasks.
     */
    void startDiscovery() {
        // start the discovery to associate the IP address to the found serial numbers
        updateSearching(true);
        UdpReceiverTask searchTask = new UdpReceiverTask(MyApplication.getInstance().getAppContext());
        searchTask.setDelegate(this);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 48899);
    }

    /**
     * Does nothing unless a user is stored and isOnline is true. Parsing, list replacement and
     * discovery all happen in the response listener.
     */
    public void requestProducts() {
        User user = MyApplication.getInstance().getPrefManager().getUser();
        if (user != null && isOnline) {
            String userId = user.getId();
            String token = user.getToken();

            String endpoint = EndPoints.PRODUCT;
            DebugLog.d("Effe ECC","endpoint: " + endpoint);

            final StringRequest productRequest = new StringRequest(Request.Method.GET, endpoint,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            DebugLog.d("Effe ECC", "PRODUCT response: " + response);
                            Boolean dataRetrieved = false;
                            // Cleared before parsing, so on a JSON error the entries read so far
                            // remain and no refresh or discovery follows.
                            mProdList.clear();
                            try {
                                // The body must be a JSON array of objects, and each key read
                                // below is required; one missing key throws JSONException and ends
                                // the whole loop.
                                JSONArray jsonarray = new JSONArray(response);
                                int length = jsonarray.length();
                                DebugLog.d("Effe ECC", "PRODUCT count: " + length);
                                for(int i = 0; i < length; i++) {

                                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                                    String serial = jsonobject.getString("SerialeProdotto");
                                    int code = jsonobject.getInt("CodiceTipoProdotto");
                                    int utc = jsonobject.getInt("Utc");
                                    // The response carries no timers, so each product starts with
                                    // an empty array.
                                    int[] timers={};
                                    String description = jsonobject.getString("Descrizione");
                                    int id = jsonobject.getInt("IdProdotto");
                                    ProductWeb tempProd = new ProductWeb(serial, code, utc, id, description, timers);
                                    mProdList.add(tempProd);
                                }
                                dataRetrieved = true;
                            } catch (JSONException e) {
                                DebugLog.e("Effe ECC", "json parsing error: " + e.getMessage());
                            }
                            // Discovery starts before the list is published, so isSearching turns
                            // true before observers receive the new list.
                            if (dataRetrieved) {
                                // start the discovery to associate the IP address to the found serial numbers
                                startDiscovery();
                                refreshList(mProdList);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // networkResponse is set only when the server answered; otherwise just
                            // the error class name is logged, such as TimeoutError.
                            NetworkResponse response = error.networkResponse;
                            if (response != null && response.data != null) {
                                DebugLog.d("Effe ECC", "Volley error: " + error.getMessage() + ", code: " + response);
                            } else {
                                String errorMessage = error.getClass().getSimpleName();
                                if (!TextUtils.isEmpty(errorMessage)) {
                                    DebugLog.d("Effe ECC", "Volley error: " + errorMessage);
                                }
                            }
                        }
                    }){
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    // The header is built as userId:token, UTF-8 bytes, Base64, then the "Token "
                    // prefix. Example: id 7 and token ab give 7:ab, encoded NzphYg==, so the
                    // header is Token NzphYg==.
                    String creds = String.format("%s:%s", userId, token);
                    byte[] data = new byte[]{};
                    try {
                        data = creds.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        DebugLog.d("Effe ECC", e.getMessage());
                    }
                    // NO_WRAP keeps the encoded text on one line, with no trailing newline in the
                    // header value.
                    String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                    params.put("Authorization", String.format("Token %s",base64));
                    // Only the header names are logged, so the encoded credentials stay out of the
                    // log.
                    DebugLog.d("Effe ECC", "headers: " + params.keySet());
                    return params;
                }
            };
            // Nothing is sent until the request is added to the application's queue here.
            MyApplication.getInstance().addToRequestQueue(productRequest);
        }
    }
}
