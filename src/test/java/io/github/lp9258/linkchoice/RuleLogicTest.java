/*
 * The rules the menu and the dashboard rest on: which rule a link matches, which tap exceptions
 * hold, which text counts as a web address, and how release versions compare.
 */
package io.github.lp9258.linkchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks, under Robolectric so that android.net.Uri parses real addresses, the rule functions of
 * RuleBook, RouteOptions, WebRoute and CloudRules against fixed inputs and expected results.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleLogicTest {
    @Test
    public void matchPrefersTheLongestHostAndPathOnWholeSegments() {
        RuleBook.Rule site = new RuleBook.Rule("example.com", "com.example.site", true);
        RuleBook.Rule video = new RuleBook.Rule("m.example.com/video", "com.example.video", true);
        RuleBook.Rule text = new RuleBook.Rule("watch  later", "com.example.text", true, true);
        List<RuleBook.Rule> rules = Arrays.asList(site, video, text);
        assertEquals(video, RuleBook.match(rules, "", Uri.parse("https://m.example.com/video/1")));
        // "/videos" is not the whole segment "/video", so the lookup falls back to the host-only
        // rule, which also covers the subdomain m.example.com.
        assertEquals(site, RuleBook.match(rules, "", Uri.parse("https://m.example.com/videos")));
        assertNull(RuleBook.match(rules, "", Uri.parse("https://badexample.com/")));
        // The rule text has two spaces and is not a substring of "watch it later", yet it still
        // matches.
        assertEquals(text, RuleBook.match(rules, "watch it later", null));
        // A rule switched off with enabled(false) never matches, even on its exact address.
        assertNull(RuleBook.match(Collections.singletonList(video.enabled(false)), "",
                Uri.parse("https://m.example.com/video")));
    }

    @Test
    public void tapExceptionsMatchSubdomainsPathsAndText() {
        // A static field, so this map stays in place after the test.
        RouteOptions.exclusions = Collections.singletonMap("com.example.source",
                Arrays.asList("example.com/a", "token="));
        assertTrue(RouteOptions.excluded("com.example.source", null, Uri.parse("https://sub.example.com/a/b")));
        // "/ab" does not begin with the whole segment "/a".
        assertFalse(RouteOptions.excluded("com.example.source", null, Uri.parse("https://example.com/ab")));
        // An address with user info is not excluded, even on an excluded host and path.
        assertFalse(RouteOptions.excluded("com.example.source", null, Uri.parse("https://user@example.com/a")));
        assertTrue(RouteOptions.excluded("com.example.source", null, Uri.parse("https://x.org/?token=1")));
        // Exceptions are kept per source package.
        assertFalse(RouteOptions.excluded("com.example.other", null, Uri.parse("https://example.com/a")));
    }

    @Test
    public void onlyPlainWebAddressesAreRead() {
        // A bare www host gains https and keeps its port.
        assertEquals("https://www.example.com:8080", WebRoute.webUri(null, "www.example.com:8080").toString());
        // Port 70000 is above 65535, so no address is returned.
        assertNull(WebRoute.webUri(null, "www.example.com:70000"));
        assertNull(WebRoute.webUri(null, "https://example.com/a b"));
        assertNull(WebRoute.webUri(null, "ftp://example.com/"));
    }

    @Test
    public void newerComparesVersionsByNumber() {
        // 10 beats 9 as a number, and the leading "v" is accepted.
        assertTrue(CloudRules.newer("v1.10", "1.9"));
        // A trailing ".0" makes 1.7.0 equal to 1.7, so it is not newer.
        assertFalse(CloudRules.newer("1.7.0", "1.7"));
        assertFalse(CloudRules.newer("V1.6", "1.7"));
    }

    @Test(expected = JSONException.class)
    public void ruleFileOfAnotherSchemaIsRefused() throws JSONException {
        // Schema 2 is refused with a JSONException.
        CloudRules.parse("{\"schema\":2,\"click\":[],\"copy\":[]}");
    }
}
