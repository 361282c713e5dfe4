/*
 * Stand-in for the uni-app host's entry activity, which no registry serves. The shell starts it by
 * name once consent is given; the real host would load the app's pages here. It does nothing else.
 * It is a FragmentActivity because the payment-security plug-in shows its biometric prompt on the
 * host's activity.
 */
package io.dcloud;

import androidx.fragment.app.FragmentActivity;

public class PandoraEntry extends FragmentActivity {
}
