/*
 * Checks that a first start with no stored state lands on StartActivity, showing the consent
 * dialog with its two buttons.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void firstRunOpensTheLauncherWithTheConsentDialog() {
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof StartActivity);
        List<String> texts = AppStart.screenTexts(activity);
        // The collected texts are the failure message, so a miss shows everything that was on
        // screen.
        assertTrue(texts.toString(), texts.contains("服务协议和隐私政策"));
        assertTrue(texts.contains("同意"));
        assertTrue(texts.contains("不同意"));
    }
}
