package game.ui;

import billing.SmsBilling;

import game.MainCanvas;

/**
 * The revive purchase offered when the heroine dies: paid replays the level with full HP.
 */
public class ReviveDialog extends Dialog {
    public ReviveDialog() {
        setLabels("您的体力已耗尽。是否购买复活，满血重新开始本关？", "复活需要发送短信，确认购买吗？",
                "购买成功，按确定重新开始本关。", "购买失败，请检查手机后重试。");
    }

    protected void execute() {
        SmsBilling billing = MainCanvas.getInstance().billing;
        billing.startPurchase(1, 1);
        setPaid(billing.isPaid());
    }
}
