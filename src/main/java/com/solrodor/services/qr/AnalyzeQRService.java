/*
 * Sends a scanned QR code to the server and, when the reply grants a positive booster count,
 * stores it locally as a steps block that starts now. The result reaches the delegate set through
 * setServiceDelegate: serviceFinished once the reply is kept in lastResponse, or serviceFailed if
 * the request or the local insert fails. With no delegate set, the booster is still stored but
 * lastResponse is left unchanged.
 */
package com.solrodor.services.qr;

import android.content.Context;
import android.util.Log;

import com.solrodor.model.StepsBlock;
import com.solrodor.model.rest.AnalyzeQRRequest;
import com.solrodor.model.rest.AnalyzeQRResponse;
import com.solrodor.services.AbstractService;

import java.sql.SQLException;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AnalyzeQRService extends AbstractService {

	/**
	 * Set only when a delegate exists, just before serviceFinished, so the delegate should read it
	 * inside that callback.
	 */
	public AnalyzeQRResponse lastResponse;
	
    private static final String TAG = AnalyzeQRService.class.getSimpleName();
	
	public AnalyzeQRService(Context context) {
		super(context);
	}

	public void analyzeQRCode(String qrCode) {

        this.getRest().getRestAnalyzeQR().performRequest(new AnalyzeQRRequest(qrCode), new Callback<AnalyzeQRResponse>() {
            
            @Override
            public void success(AnalyzeQRResponse result, Response response) {
                Log.v(TAG, "REST call success " + result.getBooster());

                // A booster of zero or less stores nothing, but the call still counts as finished.
                if (result.getBooster() > 0) {
                    StepsBlock stepsBlock = new StepsBlock();
                    stepsBlock.setStart(new Date());
                    stepsBlock.setDuration(-1);
                    stepsBlock.setId(-1);
                    stepsBlock.setCount(result.getBooster());

                    try {
                        getModel().getStepsBlockDao().create(stepsBlock);
                    }
                    catch(SQLException sqlE) {
                        Log.e(TAG, "Failed to create stepsblock for boost");
                        if (delegate != null) {
                            delegate.serviceFailed(AnalyzeQRService.this, "Analyze QR failed");
                        }
                        // Returning here keeps serviceFinished from following the failure report.
                        return;
                    }
                }

                if (delegate != null) {
                    lastResponse = result;
                    delegate.serviceFinished(AnalyzeQRService.this);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "REST call failed: "+retrofitError);
                if (delegate != null) {
                    delegate.serviceFailed(AnalyzeQRService.this, "Analyze QR failed");
                }
            }
        });
    }
	
}
