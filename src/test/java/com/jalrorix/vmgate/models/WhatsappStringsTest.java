/*
 * Checks, under Robolectric, how WhatsappStrings.Companion.create reads its strings from a JSON
 * file in the app's external files directory, and how Companion.compare matches text. load writes
 * or deletes that file before each create, so each create sees only the content just given. The
 * tests expect a file holding every key to be read as is, and a file missing a key, or no file at
 * all, to give the defaults.
 */
package com.jalrorix.vmgate.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsappStringsTest {
    /**
     * String.format fills the %s before the closing brace: ",\"ok_btn\":\"Vale\"" completes the
     * keys, while "" leaves ok_btn out, which the test expects to give the default "Voice call"
     * even for place_call_btn, though that key is in the file.
     */
    private static final String JSON = "{\"place_call_btn\":\"Llamar\",\"vmg_user_name\":\"V_\",\"close_call_btn\":\"Salir\","
            + "\"ringing_txt\":\"Sonando\",\"call_duration_txt\":\"1:\",\"back_btn\":\"Atras\",\"call_declined\":\"Rechazada\","
            + "\"cancel\":\"Cancelar\"%s}";

    private WhatsappStrings load(String json) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalFilesDir(null), "WhatsappStrings.json");
        // null stands for no file: after the delete, create is expected to fall back to defaults,
        // such as "OK" for ok_btn.
        if (json == null) file.delete();
        else Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return WhatsappStrings.Companion.create(context);
    }

    @Test
    public void createReadsCompleteFileElseDefaults() throws Exception {
        WhatsappStrings read = load(String.format(JSON, ",\"ok_btn\":\"Vale\""));
        assertEquals("Llamar", read.getPlace_call_btn());
        assertEquals("Vale", read.getOk_btn());
        assertEquals("Voice call", load(String.format(JSON, "")).getPlace_call_btn());
        assertEquals("OK", load(null).getOk_btn());
    }

    @Test
    public void compareMatchesOnlyLowercaseHaystack() {
        // The two checks differ only in the case of the second argument, and only the
        // all-lowercase one is expected to match.
        assertTrue(WhatsappStrings.Companion.compare("Voice", "voice call"));
        assertFalse(WhatsappStrings.Companion.compare("Voice", "Voice call"));
    }
}
