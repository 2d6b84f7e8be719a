/*
 * Builds the about screen through its full Robolectric lifecycle. Checks that the app name appears
 * somewhere in its content and that the version view reads "Versão " followed by the package's
 * versionName.
 */
package br.com.galnomex.guara;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsNameAndVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String versao = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertNotNull(versao);

        ArrayList<View> nome = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the name, ignoring case, so
        // the name's exact position in the layout does not matter.
        about.findViewById(android.R.id.content).findViewsWithText(nome, "Guará Rastreamento", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(nome.isEmpty());
        assertEquals("Versão " + versao, ((TextView) about.findViewById(R.id.text_versao)).getText().toString());
    }
}
