/*
 * Lets the user scan a QR code with an outside scanner app and reports the steps the server grants
 * for it. The scan button starts the scan intent for a result; onActivityResult takes the read
 * text and hands it to analyze. analyze shows a progress dialog while AnalyzeQRService sends the
 * code to the server. The service's delegate then dismisses that dialog and shows either the step
 * count from the service's last response or the failure message.
 */
package com.solrodor.walkingchallenge.app.scanqr;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrodor.helpers.Dialogs;
import com.solrodor.helpers.Formatters;
import com.solrodor.model.rest.AnalyzeQRResponse;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.ThemeService;
import com.solrodor.services.qr.AnalyzeQRService;
import com.solrodor.walkingchallenge.app.R;

/**
 * Step booster: a scanner app reads a QR code through the standard scan intent, and the server
 * tells how many steps the code adds.
 */
public class ScanQRActivity extends AppCompatActivity {

    protected static String TAG = ScanQRActivity.class.getSimpleName();

    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

    /**
     * Request code for the scan intent; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int SCAN_REQUEST_CODE = 0x0000c0de;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        TextView boosterText = (TextView) findViewById(R.id.stepBoosterText);
        boosterText.setText(ThemeService.getInstance().getStepBoosterText());

        Button scanButton = (Button) findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    private void startScan() {
        Intent intent = new Intent(SCAN_ACTION);
        // The SCAN_MODE extra limits the scanner to QR codes rather than other barcode kinds.
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // With no app installed for the scan action, an error dialog is shown instead and
            // nothing else happens.
            Log.e(TAG, "no scanner app installed", e);
            new Dialogs.ErrorDialog()
                    .setErrorMessage("No QR Scanner", "No QR code scanner app is installed. Install a barcode scanner app and try again.", false)
                    .show(getSupportFragmentManager(), "SCAN_ERROR");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_REQUEST_CODE) {
            return;
        }
        Log.v(TAG, "scan result, resultCode: " + resultCode);
        // A cancelled scan leaves the screen as it was.
        if (resultCode != RESULT_OK || data == null) {
            // A cancelled scan, or an OK result without data, returns here with no dialog.
            return;
        }
        // The scanner puts the read text in the SCAN_RESULT extra; a null value means nothing was
        // read, which is reported as an error.
        String code = data.getStringExtra("SCAN_RESULT");
        if (code == null) {
            new Dialogs.ErrorDialog()
                    .setErrorMessage("Step Booster Failed", "No QR code was read", false)
                    .show(getSupportFragmentManager(), "SCAN_ERROR");
            return;
        }
        analyze(code);
    }

    private void analyze(String code) {
        final Dialogs.Progress progress = new Dialogs.Progress().setProgressTitle("Checking code");
        progress.show(getSupportFragmentManager(), "SCAN_PROGRESS");

        // Kept final so that the delegate below can read lastResponse from this same instance once
        // the call finishes.
        final AnalyzeQRService service = new AnalyzeQRService(this);
        service.setServiceDelegate(new ServiceDelegate() {
            @Override
            public void serviceProgress(AbstractService s, int percent) {

            }

            @Override
            public void serviceFinished(AbstractService s) {
                progress.dismiss();
                AnalyzeQRResponse response = service.lastResponse;
                // A null response counts as zero. For example, a booster of 1500 shows 1500 in the
                // steps formatter's form followed by " steps added". Zero or a negative value
                // shows that the code adds no steps, which is also what the rank reply gives,
                // since its booster is 0.
                int booster = response == null ? 0 : response.getBooster();
                Log.v(TAG, "booster steps: " + booster);
                String message = booster > 0
                        ? Formatters.stepsFormatter().format(booster) + " steps added"
                        : "This code adds no steps";
                new Dialogs.OkDialog()
                        .setMessage("Step Booster", message)
                        .show(getSupportFragmentManager(), "SCAN_OK");
            }

            @Override
            public void serviceFailed(AbstractService s, String message) {
                progress.dismiss();
                new Dialogs.ErrorDialog()
                        .setErrorMessage("Step Booster Failed", message, false)
                        .show(getSupportFragmentManager(), "SCAN_ERROR");
            }
        });
        // The delegate is set before this call so that the outcome of the call reaches it.
        service.analyzeQRCode(code);
    }
}
