/*
 * Parses configuration text in one pass into a map from directive name to the argument lists of
 * all its occurrences, then builds a profile from that map on request. parseConfig must run before
 * convertProfile; calling it again adds to the same map. convertProfile reads only the first
 * occurrence of a directive, and an inline block is stored as a two-element entry of tag and
 * content.
 */
package com.velrolio.sdk.classes.core;

import com.velrolio.sdk.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads OpenVPN configuration text: one directive per line with its arguments (double quotes
 * group words), "#" and ";" start comments, and <name>...</name> blocks hold inline files.
 * convertProfile turns the directives into a VpnProfile.
 */
public class ProfileParser {

    /**
     * The key is a directive's first word; each value holds one argument list per occurrence, in
     * file order, with the name itself at index 0.
     */
    private final HashMap<String, ArrayList<ArrayList<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        int lineNo = 0;
        String line;
        while ((line = br.readLine()) != null) {
            lineNo++;
            String trimmed = line.trim();
            // Tested on the trimmed line, so an indented comment is skipped too.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            // An opening tag must fill the whole line, e.g. "<ca>"; the lines up to one that trims
            // to "</ca>" are kept untrimmed, each with a newline appended.
            if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
                String tag = trimmed.substring(1, trimmed.length() - 1);
                StringBuilder inline = new StringBuilder();
                String inner;
                while (true) {
                    inner = br.readLine();
                    lineNo++;
                    if (inner == null) {
                        // Input ending inside a block fails the whole parse; options added before
                        // stay in the map.
                        throw new ConfigParseError("No closing tag </" + tag + "> found");
                    }
                    if (inner.trim().equals("</" + tag + ">")) {
                        break;
                    }
                    inline.append(inner).append('\n');
                }
                ArrayList<String> args = new ArrayList<>();
                args.add(tag);
                args.add(inline.toString());
                addOption(args);
                continue;
            }
            // The trimmed line starts with a quote or a word character, so splitLine always
            // returns at least the directive name.
            addOption(splitLine(trimmed, lineNo));
        }
    }

    /**
     * The profile of the parsed directives; "remote" gives the server and port ("port" when the
     * remote names none).
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        // e.g. "remote host 443" is stored as ["remote", "host", "443"].
        ArrayList<String> remote = getOption("remote");
        if (remote == null) {
            throw new ConfigParseError("No remote server in the configuration");
        }
        if (remote.size() < 2) {
            throw new ConfigParseError("remote needs a server name");
        }
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = remote.get(1);

        ArrayList<String> port = getOption("port");
        // A port on the remote line wins over a port directive; e.g. "remote host" with "port
        // 1195" gives "1195", and with neither the field default stays.
        String serverPort = remote.size() > 2 ? remote.get(2) : (port != null && port.size() > 1 ? port.get(1) : null);
        if (serverPort != null) {
            try {
                int p = Integer.parseInt(serverPort);
                // Non-numeric text, 0 and 70000 all end as ConfigParseError.
                if (p < 1 || p > 65535) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                throw new ConfigParseError("Invalid port: " + serverPort);
            }
            profile.mServerPort = serverPort;
        }
        return profile;
    }

    private ArrayList<String> getOption(String name) {
        ArrayList<ArrayList<String>> all = options.get(name);
        // addOption creates each list with its first entry, so index 0 always exists.
        return all == null ? null : all.get(0);
    }

    private void addOption(ArrayList<String> args) {
        ArrayList<ArrayList<String>> all = options.get(args.get(0));
        if (all == null) {
            all = new ArrayList<>();
            options.put(args.get(0), all);
        }
        all.add(args);
    }

    /**
     * e.g. `a "b c" # x` gives ["a", "b c"]; a quote inside a word joins onto it, so `ab"c d"e`
     * gives "abc de", and `""` gives an empty argument.
     */
    private static ArrayList<String> splitLine(String line, int lineNo) throws ConfigParseError {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inQuotes = false;
        boolean inWord = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    inQuotes = false;
                } else {
                    word.append(c);
                }
            } else if (c == '"') {
                inQuotes = true;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    args.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else if ((c == '#' || c == ';') && !inWord) {
                break;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inQuotes) {
            throw new ConfigParseError("Unclosed quote in line " + lineNo);
        }
        if (inWord) {
            args.add(word.toString());
        }
        return args;
    }
}
