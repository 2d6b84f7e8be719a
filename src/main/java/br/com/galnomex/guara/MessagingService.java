package br.com.galnomex.guara;

import br.com.galnomex.guara.Model.AlertaModel;
import br.com.galnomex.guara.Repository.AlertasRepository;
import br.com.galnomex.guara.Util.Tools;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

/**
 * Keeps each pushed message as an alert: the title is the device name, the body the alert text.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        AlertaModel alerta = new AlertaModel();
        alerta.setRa_datahora(new Tools().FormataData(new Date()));
        alerta.setRa_device_name(message.getNotification().getTitle());
        alerta.setRa_alerta(message.getNotification().getBody());
        new AlertasRepository(this).Inserir(alerta);
    }
}
