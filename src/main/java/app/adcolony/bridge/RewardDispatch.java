package app.adcolony.bridge;

import com.adcolony.sdk.AdColonyReward;

public class RewardDispatch implements Runnable {
    public final AdController listener;
    public final AdMessage message;

    public RewardDispatch(AdController controller, AdMessage message) {
        listener = controller;
        this.message = message;
    }

    @Override
    public void run() {
        // Builds the reward from the message on whatever thread runs this task.
        listener.rewardListener.onReward(new AdColonyReward(message));
    }
}
