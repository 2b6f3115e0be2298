/*
 * Holds the game's fixed Chinese interface text (menu entries, on/off and confirm choices, stat
 * and score labels, hero and stage names, control help lines) as public static string arrays. Each
 * entry's meaning is its position, so inserting or reordering an entry shifts every later index.
 */
package unnamed;

public final class GameText {

    public static final String[] mainMenuItems = {"快速游戏", "单人游戏", "多人游戏", "星河论坛", "帮助", "声音", "关于", "退出", "更多游戏", "新游戏", "继续", "训练 ", "选择角色", "选择关卡", "设置", "服务器", "客户端", "关卡", "高分榜"};
    public static final String[] pauseMenuItems = {"返回游戏", "重新开始", "声音", "帮助", "主菜单", "退出游戏"};
    public static final String[] confirmItems = {"确定", "返回"};
    public static final String[] toggleItems = {"开", "关"};
    public static final String[] statLabels = {"旗帜数目", "生命数", "敌人数量"};
    public static final String[] heroNames = {"钢铁侠", "蝙蝠侠", "熊猫侠", "蜘蛛侠", "大侠", "小侠"};
    public static final String[] scoreLabels = {"得到旗帜数量", "杀死敌人数目", "收集碎片数目", "被杀次数", "本关得分", "总计"};
    public static final String[] stageNames = {"工厂", "废墟", "雪山", "太空"};
    /**
     * Each line describes one control or rule, naming keypad digits alongside the direction and
     * center keys.
     */
    public static final String[] helpTexts = {"按数字键0查看地图。", "按方向键左、右或数字键4、6移动。", "按数字键2跳,按的时间长就跳的远。", "触碰图标可以得到物品。", "按中心键或数字键5射击。", "打碎钻石得到特殊物品。", "按方向键下或数字键8两次可以从平台落下。", "按方向键上或数字键2两次做双跳。", "按方向键下或数字键8换武器。", "把旗拿到基地去。", "拿到旗帜了,这个时候你不能攻击、不能从平台直接滑落。"};

    static {
        String[] yesNoItems = {"是", "否"};
    }
}
