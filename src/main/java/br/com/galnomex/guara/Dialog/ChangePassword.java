/*
 * Dialog that checks the new password against its confirmation, then sends the signed-in user from
 * MainApplication back through updateUser with the password field replaced. Only when onSuccess
 * runs does it write the password into the APP_PREF preferences, which LoginActivity and
 * MainApplication read for the next sign-in. Only then does it close. On any other outcome only
 * WebServiceCallback's own handling runs and the dialog stays open.
 */
package br.com.galnomex.guara.Dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.MainApplication;
import br.com.galnomex.guara.Model.User;
import br.com.galnomex.guara.R;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Sends a new password for the signed-in user and stores it, so the next automatic sign-in uses it.
 */
public class ChangePassword extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_password, container, false);
        final EditText novaSenha = view.findViewById(R.id.input_nova_senha);
        final EditText confirmacao = view.findViewById(R.id.input_confirmar_senha);

        view.findViewById(R.id.button_alterar_senha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String password = novaSenha.getText().toString();
                // An empty password, or a mismatch such as "abc" against "abd", shows the same
                // toast and sends nothing.
                if (password.isEmpty() || !password.equals(confirmacao.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.change_password_nao_confere, Toast.LENGTH_SHORT).show();
                    return;
                }

                MainApplication application = (MainApplication) getActivity().getApplication();
                // Needs a finished sign-in, because MainApplication keeps the user null until its
                // sign-in succeeds.
                User user = application.getSignedInUser();
                // The whole user goes back to the server, with only the password changed.
                ObjectNode json = new ObjectMapper().valueToTree(user);
                json.put("password", password);

                // The body is the user's JSON with the new password, sent as application/json
                // under the user's id.
                application.getService().updateUser(user.getId(), RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8")))
                        .enqueue(new WebServiceCallback<ResponseBody>(getActivity()) {
                            @Override
                            public void onSuccess(Response<ResponseBody> response) {
                                // Stored only after success, so the saved password keeps matching
                                // the server's. The current session is left as it is.
                                getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit()
                                        .putString("password", password)
                                        .apply();
                                Toast.makeText(getActivity(), R.string.change_password_alterada, Toast.LENGTH_SHORT).show();
                                dismiss();
                            }
                        });
            }
        });

        return view;
    }
}
