/*
 * Shows a dialog with two buttons that send an engine-stop or engine-resume command for one device
 * and, on success, show a toast and play a matching sound. On creation it reads the device id from
 * the arguments, stores the host activity in context, and requests the device's command types,
 * turning each into a holder with a label from getL10nString. Each button builds a Command with
 * that device id and its fixed type, and sends it through the application's WebService. The nested
 * adapter and holder pair a server command key with its display text.
 */
package br.com.galnomex.guara.Dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.MainApplication;
import br.com.galnomex.guara.Model.Command;
import br.com.galnomex.guara.Model.CommandType;
import br.com.galnomex.guara.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SendDeviceCommand extends DialogFragment {

    public static final String EXTRA_DEVICE_ID = "deviceID";


    /**
     * Maps server command keys to string resources; getL10nString shows any key missing here as
     * the raw key.
     */
    private static Map<String, Integer> l10nMapping = new HashMap<>();
    static {
        l10nMapping.put("engineStop", R.string.command_engine_stop);
        l10nMapping.put("engineResume", R.string.command_engine_resume);
    }

    /**
     * bloqueio sends engineStop and desbloqueio sends engineResume.
     */
    private View bloqueio, desbloqueio;
    /**
     * The host activity, kept for the answers that arrive after the dialog is closed, when
     * getActivity() is null.
     */
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_device_command_gprs, container, false);
        bloqueio = view.findViewById(R.id.imageButtonStop);
        desbloqueio = view.findViewById(R.id.imageButtonResume);

        // The arguments must hold a decimal id string under EXTRA_DEVICE_ID, for example "42" for
        // 42; a missing or non-numeric value makes parseLong throw, and the dialog is not built.
        final long deviceId = Long.parseLong(getArguments().getString(EXTRA_DEVICE_ID));
        // Set before the command-type request, so getL10nString, which reads context, has it when
        // the answer arrives.
        context = getActivity();

        WebService service = ((MainApplication) getActivity().getApplication()).getService();
        service.getCommandTypes(deviceId).enqueue(new WebServiceCallback<List<CommandType>>(getActivity()) {
            @Override
            public void onSuccess(Response<List<CommandType>> response) {

                // Pairs each raw type with its label: "engineStop" gets the command_engine_stop
                // text, and an unmapped "custom" keeps "custom".
                List<CommandTypeDataHolder> types = new ArrayList<>();
                for (CommandType type : response.body()) {
                    String name = getL10nString(type.getType());
                    types.add(new CommandTypeDataHolder(type.getType(), name));
                }
            }
        });

        desbloqueio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command command = new Command();
                command.setDeviceId(deviceId);
                command.setType("engineResume");

                WebService service = ((MainApplication) getActivity().getApplication()).getService();
                service.sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        Toast.makeText(context, R.string.command_sent_resume, Toast.LENGTH_LONG).show();
                        try {
                            // MediaPlayer.create returns null when it cannot prepare the sound, so
                            // the catch also covers that case; the toast has already been shown
                            // either way.
                            MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), R.raw.desbloqueio);
                            // No reference to the player is kept, so it is released when playback
                            // completes.
                            player.setOnCompletionListener(MediaPlayer::release);
                            player.start();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        bloqueio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the resume button, with the engineStop type, the stop text and the
                // stop sound.
                Command command = new Command();
                command.setDeviceId(deviceId);
                command.setType("engineStop");

                WebService service = ((MainApplication) getActivity().getApplication()).getService();
                service.sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        Toast.makeText(context, R.string.command_sent_stop, Toast.LENGTH_LONG).show();
                        try {
                            MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), R.raw.bloqueio);
                            player.setOnCompletionListener(MediaPlayer::release);
                            player.start();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        return view;
    }

    class CommandTypeAdapter extends ArrayAdapter<CommandTypeDataHolder> {

        CommandTypeAdapter(List<CommandTypeDataHolder> types) {
            super(getActivity(), R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, types);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            CommandTypeDataHolder item = getItem(position);

            ((TextView) v.findViewById(android.R.id.text1)).setText(item.name);

            // The tag carries the raw server key while the text shows the label, so the command
            // type can be read back from the chosen view.
            v.setTag(item.type);
            return v;
        }
    }

    static class CommandTypeDataHolder {

        private String type, name;

        public CommandTypeDataHolder(String type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * ArrayAdapter falls back to toString for its default text, so this yields the label
         * rather than the key.
         */
        public String toString() {
            return name;
        }
    }

    /**
     * Returns the localized text for a mapped key; an unmapped key, or one whose resource lookup
     * throws NotFoundException, comes back unchanged, and the exception is logged as a warning.
     */
    private String getL10nString(String key) {
        Integer l10nId = l10nMapping.get(key);
        if (l10nId != null) {
            try {
                key = context.getResources().getText(l10nId).toString();
            } catch (Resources.NotFoundException e) {
                Log.w(SendDeviceCommand.class.getSimpleName(), e);
            }
        }
        return key;
    }
}
