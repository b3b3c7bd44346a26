/*
 * Runs one full launch in a single test. It reads the launcher intent from the package manager,
 * builds that activity, prints the privacy dialog's texts and clicks Agree, then builds whatever
 * activity the click started. After that it replays the script file and prints every step to
 * standard output. The main looper is drained after each line, so the replies to one line are
 * printed before the next line runs.
 */
package com.mu77;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cocos.lib.JsbBridgeWrapper;
import com.mu77.cms.global.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start, as a phone's launcher starts the app (run by the README's start command, not by the
 * test run): launches the launcher activity, shows the privacy dialog, taps Agree, starts the
 * activity that this started, then plays the script file given by -Dscript, one line each:
 * "<event> <argument>" sent through the bridge, or "NativeHelper.<method> [string arguments]".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getComponent is called on this intent, so the manifest must declare a launcher activity
        // or the run stops here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        Activity gate = Robolectric.buildActivity(activityClass(launch), launch).setup().get();

        // The dialog is taken as the last one shown, so the launcher activity must show it during
        // setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("title: " + ((TextView) dialog.findViewById(R.id.tv_title)).getText());
        System.out.println("text:\n" + ((TextView) dialog.findViewById(R.id.tv_content)).getText());
        System.out.println("buttons: [" + ((TextView) dialog.findViewById(R.id.btn_disagree)).getText()
                + "] [" + ((TextView) dialog.findViewById(R.id.btn_agree)).getText() + "]");
        System.out.println("tap: " + ((TextView) dialog.findViewById(R.id.btn_agree)).getText());
        dialog.findViewById(R.id.btn_agree).performClick();

        // Clicking Agree must have started an activity. Its intent is then built for real, so that
        // activity's onCreate runs.
        Intent next = shadowOf(gate).getNextStartedActivity();
        System.out.println("started: " + next.getComponent().getClassName());
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        // The receiver is set before the next activity is built, so events Java sends while it
        // starts are printed too.
        bridge.setScriptReceiver((event, arg) -> System.out.println("script <- " + event + " " + arg));
        Robolectric.buildActivity(activityClass(next), next).setup();

        String script = System.getProperty("script");
        if (script == null || script.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Words are split on runs of whitespace after trimming, and blank lines were skipped
            // above.
            String[] words = line.split("\\s+");
            if (words[0].startsWith("NativeHelper.")) {
                // For a NativeHelper line every later word is one string argument, so arguments
                // cannot hold spaces. For example, "NativeHelper.handlerLoginFail timeout" calls
                // handlerLoginFail("timeout").
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                Object result = callNativeHelper(words[0].substring("NativeHelper.".length()), args);
                System.out.println(line + (result != null ? " = " + result : ""));
            } else {
                // For an event line the argument is the rest of the line, with its inner spaces
                // kept. For example, google.pay {"productId": "gem_100"} sends the whole JSON as
                // one string.
                String arg = line.substring(words[0].length()).trim();
                System.out.println("script -> " + words[0] + " " + arg);
                bridge.sendEventToJava(words[0], arg);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent and throws ClassCastException if it is not an
        // Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Calls the public static method of that name whose parameters are as many strings. */
    private static Object callNativeHelper(String name, String[] args) throws Exception {
        // getMethods lists public methods only. The first one with the right name, a static
        // modifier, the same number of parameters and only String parameter types is called with
        // no receiver.
        for (Method method : NativeHelper.class.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == args.length
                    && Arrays.stream(method.getParameterTypes()).allMatch(String.class::equals)) {
                return method.invoke(null, (Object[]) args);
            }
        }
        // Reached when nothing matched, for example a method whose parameters are not all strings.
        throw new NoSuchMethodException("NativeHelper." + name + " with " + args.length + " string arguments");
    }
}
