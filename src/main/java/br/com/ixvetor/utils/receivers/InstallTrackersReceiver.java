/*
 * Receives an install broadcast whose "referrer" extra is an ampersand-separated string, parses
 * its UTM source, medium and campaign into a Utm, and stores it on the shared Moblean instance. A
 * missing extra, an empty referrer, or a referrer with none of the three keys is logged to
 * Crashlytics; an empty referrer still reaches setUtm, as null.
 */
package br.com.ixvetor.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Crashlytics;

import com.google.common.base.Strings;

public class InstallTrackersReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null && intent.hasExtra("referrer")) {
            String utmCampaign = intent.getStringExtra("referrer");

            Utm utm = parseUtm(utmCampaign);

            Moblean.getInstance().setUtm(utm);

        } else {
            Crashlytics.logException(new Exception("Install Referrer not found"));
        }

    }

    protected Utm parseUtm(String utmCampaign) {

        if(utmCampaign == null || utmCampaign.isEmpty()){

            Crashlytics.logException(new Exception("Install Referrer utm empty"));
            return null;

        } else {

            Utm utm = new Utm();

            String[] fields = utmCampaign.split("&");

            for (String field : fields) {

                // A field matches if the key appears anywhere in it, and replace strips every
                // occurrence, so "utm_source=google" gives "google". A repeated key overwrites the
                // earlier value, and values are stored without URL-decoding.
                if (field.contains("utm_source=")){

                    utm.setUtmSource(field.replace("utm_source=", ""));


                } else if (field.contains("utm_medium=")) {
                    utm.setUtmMedium(field.replace("utm_medium=", ""));

                } else if (field.contains("utm_campaign=")){
                    utm.setUtmCampaign(field.replace("utm_campaign=", ""));
                }
            }

            // The Utm is still returned after this log, with all fields null.
            if(Strings.isNullOrEmpty(utm.getUtmMedium()) && Strings.isNullOrEmpty(utm.getUtmCampaign()) && Strings.isNullOrEmpty(utm.getUtmSource())){
                Crashlytics.logException(new Exception("Install Referrer utm with no set fields. "+utmCampaign));
            }

            return utm;

        }
    }
}
