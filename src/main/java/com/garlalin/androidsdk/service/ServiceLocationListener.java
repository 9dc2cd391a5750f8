/*
 * Saves each non-null location reported to this callback into preferences through the service's
 * application context; null updates are ignored.
 */
package com.garlalin.androidsdk.service;

import android.location.Location;

import com.garlalin.androidsdk.utils.PrefsStore;
import com.garlalin.androidsdk.utils.location.LocationCallback;

final class ServiceLocationListener extends LocationCallback {
    private ZedoAdServingService service;

    ServiceLocationListener(ZedoAdServingService service) {
        this.service = service;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (location != null) {
            PrefsStore.saveLocation(service.getApplicationContext(),
                    location);
        }
    }
}
