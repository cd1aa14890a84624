/*
 * Feeds OpenVPN config text through ProfileParser.parseConfig and convertProfile. The tests check
 * the server name and port of the resulting VpnProfile, or that ConfigParseError is raised for
 * text that must be rejected.
 */
package com.velrolio.sdk.classes.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velrolio.sdk.VpnProfile;

import org.junit.Test;

import java.io.StringReader;

public class ProfileParserTest {

    private static VpnProfile parse(String config) throws Exception {
        ProfileParser parser = new ProfileParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    @Test
    public void remoteGivesServerAndPort() throws Exception {
        // Lines starting with # or ; are skipped, quotes around the host are dropped and a
        // trailing # comment is ignored. The remote line's own port wins over the port directive,
        // and a remote inside the <ca> block is not read as a directive.
        VpnProfile p = parse("# comment\nclient\n; remote ignored.example 1\nport 1195\n"
                + "remote \"vpn.example\" 443 udp # trailing\n<ca>\nremote inline.example 9\n</ca>\n");
        assertEquals("vpn.example", p.mServerName);
        assertEquals("443", p.mServerPort);

        // Without a port on the remote line the port directive applies, and with neither the port
        // is 1194.
        assertEquals("1195", parse("port 1195\nremote vpn.example\n").mServerPort);
        assertEquals("1194", parse("remote vpn.example\n").mServerPort);
    }

    @Test
    public void malformedTextRaisesConfigParseError() throws Exception {
        // Rejected inputs: no remote, a remote without a host, port 70000 (beyond 65535), a
        // non-numeric port, an unclosed quote, and an inline <ca> block that is never closed.
        String[] bad = {"client\n", "remote\n", "remote vpn.example 70000\n", "remote vpn.example x\n",
                "remote \"vpn.example 443\n", "remote vpn.example\n<ca>\nabc\n"};
        for (String config : bad) {
            try {
                parse(config);
                fail("no error for: " + config);
            } catch (ConfigParseError expected) {
            }
        }
    }
}
