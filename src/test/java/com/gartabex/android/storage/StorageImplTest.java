/*
 * Checks StorageImpl under Robolectric: values written through one instance are read back by a
 * second built on the same context, and a store with nothing saved returns its built-in defaults
 * for tone, configuration, stickers and emoji rules.
 */
package com.gartabex.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.gartabex.android.R;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.impl.ContactImpl;
import com.gartabex.data.impl.XmppContactMethod;
import com.gartabex.network.UrlHelper;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StorageImplTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keepsSettingsAndTicketsAcrossANewInstance() {
        StorageImpl storage = new StorageImpl(context);
        // Built from JSON so its address and JID type fields are set directly.
        ContactMethod jid = new Gson().fromJson("{\"address\":\"alice@gartabex.example\",\"contactMethodType\":\"JID\"}",
                XmppContactMethod.class);
        ContactImpl persona = new ContactImpl();
        persona.setContactMethods(Collections.singletonList(jid));
        // The ticket is read back below under the persona's JID address. getSsoTicket takes no
        // argument, and it returns this same ticket once the persona has been saved as last logged
        // in.
        storage.setTicket(persona, "ST-alice");
        storage.saveLastLoggedInPersonaIdentifier(persona);
        storage.saveTextToneUri("content://tones/1");
        storage.saveEnvironment(UrlHelper.Environments.QA_N1);

        StorageImpl again = new StorageImpl(context);
        assertEquals("ST-alice", again.getTicket("alice@gartabex.example"));
        assertEquals("ST-alice", again.getSsoTicket());
        assertEquals("content://tones/1", again.getTextToneUri());
        assertEquals(UrlHelper.Environments.QA_N1, again.getEnvironment());
    }

    @Test
    public void readsTheRawDefaults() {
        StorageImpl storage = new StorageImpl(context);
        assertNull(storage.getSsoTicket());
        // The default text tone is the bundled raw sound, as an android.resource URI made from the
        // package name and resource id.
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.gartabex_incoming_sound,
                storage.getTextToneUri());
        // An empty JSON object for the bundle configuration, no sticker entitlements, and emoji
        // rules that map smile to its two text forms.
        assertEquals("{}", storage.getBundleConfiguration());
        assertEquals(0, storage.getCachedStickers().getStickerEntitlements().length);
        assertEquals(Arrays.asList(":)", ":-)"), storage.getEmojiRules().get("smile"));
    }
}
