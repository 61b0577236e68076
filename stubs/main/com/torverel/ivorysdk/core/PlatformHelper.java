// Stand-in for the Ivory SDK's platform helper (not served): no consent dialog is shown here, so
// the consent process reports back at once.
package com.torverel.ivorysdk.core;

public class PlatformHelper
{
    public static final PlatformHelper Instance = new PlatformHelper();

    public interface ConsentProcessListener
    {
        void OnConsentProcessFinished(String consentState);
    }

    public void StartConsentProcess(ConsentProcessListener listener)
    {
        listener.OnConsentProcessFinished("NOT_REQUIRED");
    }
}
