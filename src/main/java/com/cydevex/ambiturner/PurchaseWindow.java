/*
 * Donation screen: while in the foreground it binds the in-app billing service, and each of three
 * buttons looks up one SKU and launches its purchase flow. The connection object is created in
 * onCreate, bound in onResume and unbound in onPause. The button handlers read billingService,
 * which stays null until the bind completes. Purchase flows are started with request code 1001,
 * and this class does not read their results. MainActivity sees a new purchase on its next billing
 * query.
 */
package com.cydevex.ambiturner;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseWindow extends AppCompatActivity {

    /**
     * Written by whichever connection object's callback fires and read by all three button
     * handlers. Null means not yet connected, or disconnected.
     */
    IInAppBillingService billingService;
    /**
     * The object onResume binds and onPause unbinds. A button handler can replace it, and the
     * replacement is only bound at the next onResume.
     */
    private ServiceConnection billingConnection;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_window);

        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        AppCompatButton dismissMessage = findViewById(R.id.dismissMessage3);
        dismissMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Asks for details of the donate1 SKU only. For each returned entry whose productId
        // matches, it gets a buy intent and starts its IntentSender, which opens the purchase UI.
        final AppCompatButton donate1Button = findViewById(R.id.donate1);
        donate1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add("donate1");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                if (billingService != null) {
                    try {
                        Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        // 0 is the only success code. Any other code shows the error toast, and no
                        // purchase starts.
                        if (response == 0) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                if (sku.equals("donate1")) {
                                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp", "");
                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    // The three trailing zeros mean no intent flag changes and no
                                    // extra flags. The result is delivered with request code 1001.
                                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                                }
                            }
                        } else {
                            Toast.makeText(PurchaseWindow.this, "Error contacting billing service", Toast.LENGTH_SHORT).show();
                        }
                    } catch (RemoteException e) {
                        // Remote, JSON and send failures are only logged, so the user sees nothing
                        // in these cases.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The service has not connected yet. The user is told to retry, and a fresh
                    // connection object replaces billingConnection; it is bound the next time
                    // onResume runs.
                    Toast.makeText(PurchaseWindow.this, "In app billing service currently unavailable.  Please try again in a few minutes.", Toast.LENGTH_LONG).show();
                    billingConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            billingService = null;
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            billingService = IInAppBillingService.Stub.asInterface(service);
                        }
                    };
                }
            }
        });
        // Same flow as the donate1 button, for the donate2 SKU.
        final AppCompatButton donate2Button = findViewById(R.id.donate2);
        donate2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add("donate2");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                if (billingService != null) {
                    try {
                        Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                if (sku.equals("donate2")) {
                                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp", "");
                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                                }
                            }
                        } else {
                            Toast.makeText(PurchaseWindow.this, "Error contacting billing service", Toast.LENGTH_SHORT).show();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(PurchaseWindow.this, "In app billing service currently unavailable.  Please try again in a few minutes.", Toast.LENGTH_LONG).show();
                    billingConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            billingService = null;
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            billingService = IInAppBillingService.Stub.asInterface(service);
                        }
                    };
                }
            }
        });
        // Same flow as the donate1 button, for the donate3 SKU.
        final AppCompatButton donate3Button = findViewById(R.id.donate3);
        donate3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add("donate3");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                if (billingService != null) {
                    try {
                        Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                if (sku.equals("donate3")) {
                                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp", "");
                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                                }
                            }
                        } else {
                            Toast.makeText(PurchaseWindow.this, "Error contacting billing service", Toast.LENGTH_SHORT).show();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(PurchaseWindow.this, "In app billing service currently unavailable.  Please try again in a few minutes.", Toast.LENGTH_LONG).show();
                    billingConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            billingService = null;
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            billingService = IInAppBillingService.Stub.asInterface(service);
                        }
                    };
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skips the unbind when no service has connected. The catch covers a billingConnection
        // object that was never bound, for example one swapped in by a button handler.
        if (billingService != null) {
            try {
                unbindService(billingConnection);
            } catch (IllegalArgumentException e) {
                // Service not bound; nothing to do.
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the connection is rebound after each onPause.
        // setPackage keeps the bind intent explicit, as bindService requires on newer Android.
        Intent startServer = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        startServer.setPackage("com.android.vending");
        this.bindService(startServer, billingConnection,
                Context.BIND_AUTO_CREATE);
    }

}
