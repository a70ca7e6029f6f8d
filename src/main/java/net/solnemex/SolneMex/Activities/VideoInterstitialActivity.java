/*
 * Hosts GfStudioInterstitialVideoDialog and nothing else. It builds the dialog with itself as the
 * delegate, hands it the Interstitial parcel from the intent, shows it, and finishes when the
 * dialog reports that it was dismissed.
 */
package net.solnemex.SolneMex.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialVideoDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Advertising.Models.Interstitial;

/**
 * Shows the video interstitial of the "interstitial" extra full screen, through
 * GfStudioInterstitialVideoDialog, and closes with it.
 */
public class VideoInterstitialActivity extends AppCompatActivity implements GfStudioInterstitialDelegateInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is added only on a fresh start. After recreation, the fragment manager
        // restores the dialog that was shown, so adding another would show two.
        if (savedInstanceState == null) {
            GfStudioInterstitialVideoDialog dialog = GfStudioInterstitialVideoDialog.newInstance(this);
            dialog.interstitial = (Interstitial) getIntent().getParcelableExtra("interstitial");
            dialog.show(getSupportFragmentManager(), "interstitial");
        }
    }

    @Override
    public void onDismiss() {
        // Called through the delegate interface when the dialog goes away, so the activity closes
        // together with it.
        finish();
    }
}
