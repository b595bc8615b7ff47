/*
 * Transport that carries each request in an Intent addressed to the given service class and hands
 * it to ServiceLauncher to start that service.
 */
package app.reporting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class ServiceStarter implements ReportService.Transport<Intent> {
    public final Class<? extends Service> serviceClass;

    public ServiceStarter(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public void send(Context context, ReportService.RequestBuilder<Intent> request) {
        // The request's Intent is handed to ServiceLauncher together with the service class and
        // a fixed 4859.
        ServiceLauncher.startService(context, serviceClass, 4859, request.getTransport());
    }

    @Override
    public ReportService.RequestBuilder<Intent> createRequest(Context context) {
        // The Intent is wrapped in IntentTransport's builder, so send can pass it on through
        // getTransport.
        return new IntentTransport.IntentRequestBuilder(new Intent(context, serviceClass));
    }
}
