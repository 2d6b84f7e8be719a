/*
 * Base Retrofit callback that hands 2xx responses to onSuccess and reports every other outcome
 * with a Toast. A non-2xx response is wrapped in a ServiceException that carries the HTTP reason
 * phrase and goes to the same onFailure as network errors, so subclasses implement only onSuccess.
 */
package br.com.galnomex.guara.APIService;

import android.content.Context;
import android.widget.Toast;

import br.com.galnomex.guara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class WebServiceCallback<T> implements Callback<T> {

    /**
     * Fallback message chosen on each failure; it is shown only when the throwable has no message
     * of its own.
     */
    String text;
    private Context context;

    public WebServiceCallback(Context context) {
        this.context = context;

    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            // Routing through onFailure lets HTTP errors reuse the Toast logic, and the
            // ServiceException type sets them apart from transport errors.
            onFailure(call, new ServiceException(response.message()));
        }
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {

        if (throwable instanceof ServiceException) {
            text = context.getString(R.string.error_general);

        } else {
            text = context.getString(R.string.error_connection);
        }

        // Matching is on the exact reason phrase; a throwable without a message shows the general
        // text chosen above.
        if ("Unauthorized".equals(throwable.getMessage())){
            Toast.makeText(context, "Incorrect Username and Password", Toast.LENGTH_LONG).show();
        }else if ("Bad Request".equals(throwable.getMessage())){
            Toast.makeText(context, context.getString(R.string.txt_user_error), Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(context, throwable.getMessage() != null ? throwable.getMessage() : text, Toast.LENGTH_LONG).show();
        }
    }


}
