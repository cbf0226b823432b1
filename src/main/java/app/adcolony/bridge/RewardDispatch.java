/*
 * When run, wraps its message in an AdColonyReward and passes it to the controller's reward
 * listener.
 */
package app.adcolony.bridge;

import com.adcolony.sdk.AdColonyReward;

public class RewardDispatch implements Runnable {
    public final AdController controller;
    public final AdMessage message;

    public RewardDispatch(AdController controller, AdMessage message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public void run() {
        controller.rewardListener.onReward(new AdColonyReward(message));
    }
}
