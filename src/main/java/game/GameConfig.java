/*
 * Holds the game's shared static settings and text tables, plus a menu state byte that decides
 * which information text is built. enterInfoScreen sets that state and then rebuilds infoLines
 * from it, so infoLines matches menuState only after buildInfoText has run.
 */
package game;

public class GameConfig {
   public static String channel = "XX";
   public static boolean connectOn = false;
   public static boolean vibrateEnabled = true;
   /**
    * Read by isInfoState and buildInfoText. The values 2, 3 and 4 count as the information state.
    */
   public static byte menuState = 0;
   public static final String[] confirmLines = new String[]{"你确定要访问游戏频道", "并退出游戏吗？"};
   public static final String[] channelNames = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.portal.example"};
   /**
    * Starts empty and is replaced by buildInfoText. States 1 and 9 leave whatever lines were built
    * before, so it can stay empty if the first build happens in one of them.
    */
   public static String[] infoLines = new String[0];
   public static final String[][] helpTexts = new String[][]{{"\\y9【游戏描述】", "\\y1本游戏中本游戏讲述的是周朝军队正威胁着朝歌，一代妖姬苏妲己深入敌营，形如魅影，一骑当千。万军之中智擒周军将领……"}, {"\\y9【使用规则】", "\\y1使用\\y4数字键盘\\y1或\\y4导", "航键盘\\y1进行游戏操", "作，根据屏幕中出", "现的\\y4按键提示\\y1进行", "游戏。"}, {"\\y9【菜单操作】", "\\y52：\\y1向上移动选项", "\\y58：\\y1向下移动选项", "\\y55：\\y1确定当前选项", "\\y5左软键：\\y1确定", "\\y5右软键：\\y1返回"}, {"\\y9【基本操作】", "\\y62：\\y1前跳跃/站立", "\\y61/3：\\y1左/右跳跃", "\\y64/6：\\y1左/右移动", "\\y68：\\y1下蹲", "\\y65：\\y1攻击"}, {"\\y9【技巧操作】", "\\y74+4：\\y1向左冲刺", "\\y76+6：\\y1向右冲刺", "\\y72+2：\\y1二段跳跃", "\\y72+5：\\y1跳跃攻击", "\\y74+4+5：\\y1左冲刺攻击", "\\y76+6+5：\\y1右冲刺攻击"}, {"\\y9【其他操作】", "\\y80：\\y1箭雨", "\\y87：\\y1绝技", "\\y8左软键：\\y1菜单", "\\y8右软键：\\y1商店"}, {"\\y9【道具说明】", "\\y8\\hp：\\y1回复1点体力", "\\y8\\dahp：\\y1回复全部体力", "\\y8\\attackUp：\\y1攻击力加成"}};
   public static final String[] storyText = new String[]{"\\j1周朝军队首领身死，大军涣散，成为一盘散沙，一代妖姬苏妲己扭转乾坤，改变历史，最终使用妖力将商纣王蛊惑，将纣王变成傀儡，统治商朝数十载……"};
   /**
    * Index 0 is an empty string, so the four texts sit at indexes 1 to 4. The last entry has the
    * same text as storyText.
    */
   public static final String[] storyTexts = new String[]{"", "\\j1周朝的先锋是朝歌的主要威胁，其中军士个个骁勇善战，妲己潜入周朝先锋营地，杀死先锋官，打击周朝军队的士气。", "\\j1先锋营的变故让周朝大军掉头逃窜，放虎归山必定会后祸无穷，妲己随军出征，并被派出诛杀周朝军队的领军大将……", "\\j1领军大将的意外阵亡让周朝军队的首领惶恐不安，斩草不除根，则春风吹又生，妲己动用妖力搜索敌军阵营，她要在万千大军中，摘下周朝军队首领的头颅……", "\\j1周朝军队首领身死，大军涣散，成为一盘散沙，一代妖姬苏妲己扭转乾坤，改变历史，最终使用妖力将商纣王蛊惑，将纣王变成傀儡，统治商朝数十载……"};
   /**
    * Fourteen pairs whose second values run 1 to 4, 1 to 4, 1 to 5 and then 1. This is the same
    * shape as the battleNames rows of 4, 4, 5 and 1 names.
    */
   public static final byte[][] levelCoords = new byte[][]{{1, 1}, {1, 2}, {1, 3}, {1, 4}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {3, 1}, {3, 2}, {3, 3}, {3, 4}, {3, 5}, {4, 1}};
   public static final String[] regionNames = new String[]{"远古荒漠", "遗迹近郊", "圣殿内室", "神之祭坛", "祈愿之厅"};
   public static final String[][] battleNames = new String[][]{{"敌营寻踪", "秘密潜入", "直捣要害", "锋刃透骨"}, {"初上沙场", "血战三军", "透阵寻酋", "颉利授首"}, {"再踏征程", "突袭敌阵", "杀敌破阵", "悍勇无双", "虽远必诛"}, {"沙场练兵"}};
   public static final String[] achievementNames = new String[]{"开启全部关卡", "开启玛雅神殿", "开启祭祀圣井", "开启神罚之地"};
   public static final String[] itemNames = new String[]{"回复1点体力", "正义的国王将大范围敌人全灭", "国王的军队将正面敌人全灭", "移动速度加成", "攻击力加成"};
   /**
    * Five prices, the same count as itemNames, matched to those names by position.
    */
   public static final short[] itemPrices = new short[]{80, 500, 150, 120, 120};

   public static void enterInfoScreen() {
      // Because the state is set to 2 before the build, buildInfoText always takes the branch
      // shared by states 2, 3, 4 and 8 here.
      menuState = 2;
      buildInfoText();
   }

   public static boolean isInfoState() {
      return menuState == 2 || menuState == 3 || menuState == 4;
   }

   public static void buildInfoText() {
      switch (menuState) {
         case 1:
         case 9:
            break;
         case 2:
         case 3:
         case 4:
         case 8:
            infoLines = new String[]{"\\g2游戏名称", "\\g1暗黑英雄之魔女降临", "\\g2版本号", "\\g11.0.0", "", "\\g2运营商", "\\g1示例互娱", "\\g1运营中心", "", "\\g2客服邮箱", "\\g1service@operator.example", "\\g2客服电话", "\\g1400-000-0000"};
            break;
         // Any state not listed above, including 0, gets this second set of lines.
         default:
            infoLines = new String[]{"\\g2游戏名称", "\\g1从军行-大漠风尘", "\\g2版本号", "\\g11.0.0", "", "\\g2开发商", "\\g1样例软件", "工作室", "", "\\g2客服电话", "\\g1010-00000000", "", "\\g2更多详情请访问", "\\g1www.studio.example", "", "\\g2精彩手游，尽在样例"};
            break;
      }

   }

   private GameConfig() {
   }
}
