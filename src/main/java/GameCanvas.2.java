import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Full-screen MIDP canvas of the game.
public class GameCanvas extends Canvas implements Runnable {

    /////////////////////////////////////////////////
    // ユーザーパブリック                          //
    /////////////////////////////////////////////////

    public Bionic bionic;

    /**
     * Both field dimensions are int constants, so arithmetic with them needs no cast.
     */
    private final int fieldWidth = 240;
    private final int fieldHeight = 240;
    /**
     * These short constants are final with constant initializers, so Java treats them as
     * compile-time constants. Every value, up to 1888 below, fits well within the short range of
     * 32767, so the casts lose nothing.
     */
    private final short spawnX = 1000;
    private final short spawnY = 999;
    /**
     * This is null at construction, so any code that draws it before it is assigned must allow for
     * null.
     */
    private Image backdropImage = null;
    private final short stateLastAlt = 998;
    private final short stateMenuId = 997;
    /**
     * This is null until something assigns it, so code that uses it must allow for null.
     */
    private MenuView menu2 = null;
    private final short maxHealth = 994;
    /**
     * 1888 is the largest of these short constants.
     */
    private final short introDelay = 1888;
    private final short outroDelay = 995;
    private final short boostDelay = 996;
    /**
     * The canvas starts unpaused.
     */
    private boolean paused = false;

    /////////////////////////////////////////////////
    // メニュー                                  //
    /////////////////////////////////////////////////

    private String[] menuItems = {
        "声音：",
        "帮助",
        "存储",
        "返回主菜单",
    };
    /**
     * Derived from the array length, so it tracks the menu: four items give 3, the highest valid
     * cursor index. This works only because menuItems is declared above. Instance initializers run
     * in textual order, so moving this line above the array would read a null array and throw a
     * NullPointerException during construction.
     */
    private final byte cursorMax = (byte)(menuItems.length - 1);
    private final short bossDelay = 993;
    /**
     * This starts true, and because it is package-private, other classes in the package can clear
     * it.
     */
    boolean running2 = true;
    /**
     * This starts false, so nothing is marked as changed at construction.
     */
    private boolean dirty = false;

    /**
     * Cell width and height stay package-private and final, so other classes in the package read
     * them but cannot change them.
     */
    final int cellWidth = 1;
    final int cellHeight = 2;



    /**
     * Resource names kept in a fixed order. Any code that reaches an entry by position depends on
     * this order, so inserting or removing an entry shifts every later index. Add new names at the
     * end unless every index user is updated as well. Some entries are bare numbers rather than
     * file names; they still hold their positions.
     */
    String[] dataFiles={
        "area_01a.dat"
        , "area_01b.dat"
        , "area_01boss.dat"
        , "area_02a.dat"
        , "area_02b.dat"
        , "area_02boss.dat"
        , "area_03a.dat"
        , "area_03b.dat"
        , "area_03boss.dat"
        , "area_04.dat"
        , "area_04boss.dat"
        , "area_05a.dat"
        , "area_05b.dat"
        , "area_05c.dat"
        , "area_05boss.dat"
        , "area_06a.dat"
        , "area_06b.dat"
        , "area_06boss.dat"
        , "area_07.dat"
        , "area_07boss.dat"
        , "area_08a.dat"
        , "area_08b.dat"
        , "area_08c.dat"
        , "area_08d.dat"
        , "area_08e.dat"
        , "area_08f1.dat"
        , "area_08f2.dat"
        , "area_08f3.dat"
        , "area_08f4.dat"
        , "area_08f5.dat"
        , "area_08f6.dat"
        , "area_08f7.dat"
        , "area_08f8.dat"
        , "area_08boss.dat"
        , "area_09.dat"
        , "area_09boss.dat"
        , "area_10.dat"
        , "area_10boss.dat"
        , "area_11.dat"
        , "area_11boss.dat"
        , "area_12a.dat"
        , "area_12b.dat"
        , "area_12c1.dat"
        , "area_12d.dat"
        , "area_12falseboss.dat"
        , "area_12e.dat"
        , "area_12c2.dat"
        , "area_12g.dat"
        , "area_12h.dat"
        , "area_end01.dat"
        , "area_end02.dat"
        , "area_13a.dat"
        , "area_13b.dat"
        , "area_13c.dat"
        , "area_14a.dat"
        , "area_14b.dat"
        , "area_14c.dat"
        , "area_15a.dat"
        , "area_15b.dat"
        , "area_15c.dat"
        , "area_16a.dat"
        , "area_16b.dat"
        , "area_16c.dat"
        , "door_01a.dat"
        , "door_01b.dat"
        , "door_01boss.dat"
        , "door_02a.dat"
        , "door_02b.dat"
        , "door_02boss.dat"
        , "door_03a.dat"
        , "door_03b.dat"
        , "door_03boss.dat"
        , "door_04.dat"
        , "door_04boss.dat"
        , "door_05a.dat"
        , "door_05b.dat"
        , "door_05c.dat"
        , "door_05boss.dat"
        , "door_06a.dat"
        , "door_06b.dat"
        , "door_06boss.dat"
        , "door_07.dat"
        , "door_07boss.dat"
        , "door_08a.dat"
        , "door_08b.dat"
        , "door_08c.dat"
        , "door_08d.dat"
        , "door_08e.dat"
        , "door_08f1.dat"
        , "door_08f2.dat"
        , "door_08f3.dat"
        , "door_08f4.dat"
        , "door_08f5.dat"
        , "door_08f6.dat"
        , "door_08f7.dat"
        , "door_08f8.dat"
        , "door_08boss.dat"
        , "door_09.dat"
        , "door_09boss.dat"
        , "door_10.dat"
        , "door_10boss.dat"
        , "door_11.dat"
        , "door_11boss.dat"
        , "door_12a.dat"
        , "door_12b.dat"
        , "door_12c1.dat"
        , "door_12d.dat"
        , "door_12falseboss.dat"
        , "door_12e.dat"
        , "door_12c2.dat"
        , "door_12g.dat"
        , "door_12h.dat"
        , "door_end01.dat"
        , "door_end02.dat"
        , "door_13a.dat"
        , "door_13b.dat"
        , "door_13c.dat"
        , "door_14a.dat"
        , "door_14b.dat"
        , "door_14c.dat"
        , "door_15a.dat"
        , "door_15b.dat"
        , "door_15c.dat"
        , "door_16a.dat"
        , "door_16b.dat"
        , "door_16c.dat"
        , "enemy_set_01a_0.dat"
        , "enemy_set_01b_0.dat"
        , "enemy_set_01b_1.dat"
        , "enemy_set_01boss_0.dat"
        , "enemy_set_02a_0.dat"
        , "enemy_set_02b_0.dat"
        , "enemy_set_02boss_0.dat"
        , "enemy_set_03a_0.dat"
        , "enemy_set_03b_0.dat"
        , "enemy_set_03boss_0.dat"
        , "enemy_set_04_0.dat"
        , "enemy_set_04boss_0.dat"
        , "enemy_set_05a_0.dat"
        , "enemy_set_05b_0.dat"
        , "enemy_set_05c_0.dat"
        , "enemy_set_05boss_0.dat"
        , "enemy_set_06a_0.dat"
        , "enemy_set_06b_0.dat"
        , "enemy_set_06boss_0.dat"
        , "enemy_set_07_0.dat"
        , "enemy_set_07boss_0.dat"
        , "enemy_set_08a_0.dat"
        , "enemy_set_08b_0.dat"
        , "enemy_set_08b_1.dat"
        , "enemy_set_08b_2.dat"
        , "enemy_set_08c_0.dat"
        , "enemy_set_08d_0.dat"
        , "enemy_set_08e_0.dat"
        , "enemy_set_08e_1.dat"
        , "enemy_set_08e_2.dat"
        , "enemy_set_08f1_0.dat"
        , "enemy_set_08f2_0.dat"
        , "enemy_set_08f3_0.dat"
        , "enemy_set_08f4_0.dat"
        , "enemy_set_08f5_0.dat"
        , "enemy_set_08f6_0.dat"
        , "enemy_set_08f7_0.dat"
        , "enemy_set_08f8_0.dat"
        , "enemy_set_08boss_0.dat"
        , "enemy_set_09_0.dat"
        , "enemy_set_09boss_0.dat"
        , "enemy_set_10_0.dat"
        , "enemy_set_10boss_0.dat"
        , "enemy_set_11_0.dat"
        , "enemy_set_11boss_0.dat"
        , "enemy_set_12a_0.dat"
        , "enemy_set_12a_1.dat"
        , "enemy_set_12a_2.dat"
        , "enemy_set_12b_0.dat"
        , "enemy_set_12c1_0.dat"
        , "enemy_set_12d_0.dat"
        , "enemy_set_12falseboss_0.dat"
        , "enemy_set_12e_0.dat"
        , "enemy_set_12e_1.dat"
        , "enemy_set_12c2_0.dat"
        , "enemy_set_12g_0.dat"
        , "enemy_set_12h_0.dat"
        , "enemy_set_end01_0.dat"
        , "enemy_set_end02_0.dat"
        , "enemy_set_13a_0.dat"
        , "enemy_set_13b_0.dat"
        , "enemy_set_13c_0.dat"
        , "enemy_set_14a_0.dat"
        , "enemy_set_14b_0.dat"
        , "enemy_set_14c_0.dat"
        , "enemy_set_15a_0.dat"
        , "enemy_set_15b_0.dat"
        , "enemy_set_15c_0.dat"
        , "enemy_set_16a_0.dat"
        , "enemy_set_16b_0.dat"
        , "enemy_set_16c_0.dat"
        , "img_area_01a.dat"
        , "img_area_01b.dat"
        , "img_area_01boss.dat"
        , "img_area_02a.dat"
        , "img_area_02b.dat"
        , "img_area_02boss.dat"
        , "img_area_03a.dat"
        , "img_area_03b.dat"
        , "img_area_03boss.dat"
        , "img_area_04.dat"
        , "img_area_04boss.dat"
        , "img_area_05a.dat"
        , "img_area_05b.dat"
        , "img_area_05c.dat"
        , "img_area_05boss.dat"
        , "img_area_06a.dat"
        , "img_area_06b.dat"
        , "img_area_06boss.dat"
        , "img_area_07.dat"
        , "img_area_07boss.dat"
        , "img_area_08a.dat"
        , "img_area_08b.dat"
        , "img_area_08c.dat"
        , "img_area_08d.dat"
        , "img_area_08e.dat"
        , "img_area_08f1.dat"
        , "img_area_08f2.dat"
        , "img_area_08f3.dat"
        , "img_area_08f4.dat"
        , "img_area_08f5.dat"
        , "img_area_08f6.dat"
        , "img_area_08f7.dat"
        , "img_area_08f8.dat"
        , "img_area_08boss.dat"
        , "img_area_09.dat"
        , "img_area_09boss.dat"
        , "img_area_10.dat"
        , "img_area_10boss.dat"
        , "img_area_11.dat"
        , "img_area_11boss.dat"
        , "img_area_12a.dat"
        , "img_area_12b.dat"
        , "img_area_12c1.dat"
        , "img_area_12d.dat"
        , "img_area_12falseboss.dat"
        , "img_area_12e.dat"
        , "img_area_12c2.dat"
        , "img_area_12g.dat"
        , "img_area_12h.dat"
        , "img_area_end01.dat"
        , "img_area_end02.dat"
        , "img_area_13a.dat"
        , "img_area_13b.dat"
        , "img_area_13c.dat"
        , "img_area_14a.dat"
        , "img_area_14b.dat"
        , "img_area_14c.dat"
        , "img_area_15a.dat"
        , "img_area_15b.dat"
        , "img_area_15c.dat"
        , "img_area_16a.dat"
        , "img_area_16b.dat"
        , "img_area_16c.dat"
        , "img_stage.dat"
        , "img_title.dat"
        , "spr_general_0.dat"
        , "spr_option_0.dat"
        , "spr_option_1.dat"
        , "spr_status.dat"
        , "spr_comm_0.dat"
        , "spr_dialog_0.dat"
        , "spr_equip_0.dat"
        , "spr_stage_clr_0.dat"
        , "clear_item_list.dat"
        , "spr_stage_sel_0.dat"
        , "move_cur_pos.dat"
        , "stage_start.dat"
        , "move_list.dat"
        , "spr_ending_1.dat"
        , "spr_control_0.dat"
        , "spr_game_0.dat"
        , "spr_game_over_0.dat"
        , "enemy_data.dat"
        , "gene_area.dat"
        , "event_list.dat"
        , "sound_priority.dat"
        , "pl_img_offset.dat"
        , "pl_swing.dat"
        , "pl_roll.dat"
        , "enemy_weapon.dat"
        , "player_weapon.dat"
        , "player_wp_speed.dat"
        , "core_bullet_rand_posi.dat"
        , "enemy_img_st.dat"
        , "enemy_img_st_idx.dat"
        , "em_img_offset.dat"
        , "em_img_offset_idx.dat"
        , "wire_img_offset.dat"
        , "wire_img_offset_idx.dat"
        , "tbl_sin.dat"
        , "tbl_tm.dat"
        , "weapon_lim.dat"
        , "exp_tbl.dat"
        , "map_di_spr_0.dat"
        , "title_spr_0.dat"
        , "item_tbl.dat"
        , "code_size.dat"
        , "enemy_ippan.bin"
        , "enemy_ippan2.bin"
        , "306"
        , "enemy_sogeki.bin"
        , "308"
        , "309"
        , "enemy_baria.bin"
        , "enemy_baria2.bin"
        , "312"
        , "313"
        , "enemy_taityou.bin"
        , "315"
        , "316"
        , "enemy_heli.bin"
        , "enemy_kikou.bin"
        , "enemy_bit.bin"
        , "320"
        , "321"
        , "enemy_touteki.bin"
        , "enemy_debu.bin"
        , "324"
        , "enemy_wire.bin"
        , "enemy_kumo.bin"
        , "enemy_syokujin.bin"
        , "enemy_crane.bin"
        , "enemy_crane_chain.bin"
        , "330"
        , "enemy_suihei.bin"
        , "332"
        , "enemy_naname_base.bin"
        , "334"
        , "enemy_ball.bin"
        , "336"
        , "enemy_slyme.bin"
        , "338"
        , "339"
        , "enemy_truck.bin"
        , "enemy_denki.bin"
        , "enemy_floor.bin"
        , "343"
        , "344"
        , "enemy_guard.bin"
        , "enemy_biosol.bin"
        , "347"
        , "enemy_fire.bin"
        , "349"
        , "350"
        , "351"
        , "352"
        , "353"
        , "354"
        , "enemy_sokkin.bin"
        , "enemy_wise.bin"
        , "357"
        , "358"
        , "359"
        , "360"
        , "enemy_item_exp.bin"
        , "362"
        , "363"
        , "364"
        , "365"
        , "366"
        , "367"
        , "368"
        , "369"
        , "370"
        , "371"
        , "372"
        , "373"
        , "374"
        , "375"
        , "376"
        , "377"
        , "378"
        , "379"
        , "380"
        , "381"
        , "enemy_guard_sub.bin"
        , "enemy_explode.bin"
        , "enemy_explode2.bin"
        , "385"
        , "386"
        , "enemy_taityou.bin"
    };
    /**
     * Image names in load order. The blank lines and the group comments only help reading; order
     * alone sets each name's position. "st_0.png" appears both first and again before "st_1.png",
     * so the two copies sit at different positions.
     */
    String[] helpLabels={
        "st_0.png"
        , "rad_0010_stand1_l.png"
        , "rad_0010_stand1_r.png"
        , "rad_0020_move1_l.png"
        , "rad_0020_move1_r.png"
        , "rad_0020_move2_l.png"
        , "rad_0020_move2_r.png"
        , "rad_0030_sit1_l.png"
        , "rad_0030_sit1_r.png"
        , "rad_0031_sit3_l.png"
        , "rad_0031_sit3_r.png"
        , "rad_0040_throw1_l.png"
        , "rad_0040_throw1_r.png"
        , "rad_0041_pick1_l.png"
        , "rad_0041_pick1_r.png"
        , "rad_0050_throw2_l.png"
        , "rad_0050_throw2_r.png"
        , "rad_0051_pick2_l.png"
        , "rad_0051_pick2_r.png"
        , "rad_0052_swing1_l.png"
        , "rad_0052_swing1_r.png"
        , "rad_0052_swing2_l.png"
        , "rad_0052_swing2_r.png"
        , "rad_0052_swing3_l.png"
        , "rad_0052_swing3_r.png"
        , "rad_0053_swingup1_l.png"
        , "rad_0053_swingup1_r.png"
        , "rad_0053_swingup2_l.png"
        , "rad_0053_swingup2_r.png"
        , "rad_0061_hang_l.png"
        , "rad_0061_hang_r.png"
        , "rad_0070_damage_l.png"
        , "rad_0070_damage_r.png"
        , "rad_0071_dead_l.png"
        , "rad_0071_dead_r.png"
        , "wire_0.png"
        , "wire_1.png"
        , "wire_2.png"
        , "wire_3.png"
        , "wire_4.png"
        , "wire_5.png"
        , "wire_6.png"
        , "wire_7.png"
        , "wire_8.png"
        , "bullet_3way_l.png"
        , "bullet_3way_r.png"
        , "bullet_guard.png"
        , "bullet_nor_green.png"
        , "bullet_nor_red.png"
        , "bullet_rocket.png"
        , "cursor.png"
        , "st_0.png"
        , "st_1.png"
        , "st_2.png"
        , "st_3.png"
        , "st_4.png"
        , "st_5.png"
        , "st_6.png"
        , "st_7.png"
        , "st_8.png"
        , "st_9.png"
        , "st_exp.png"
        , "st_lifepoint_player.png"
        , "shutter.png"

        , "it_area_exp.png"
        , "it_area_1up.png"
        , "it_area_pow.png"
        , "it_bougu_pendant.png"
        , "it_bougu_helmet.png"
        , "it_bougu_tyokki.png"

        , "it_buki_normal.png"
        , "it_buki_rocket.png"
        , "it_buki_wide.png"
        , "it_buki_machine.png"
        , "it_buki_3way.png"

        , "it_etc_syomei.png"
        , "it_etc_kusuri.png"
        , "it_etc_kyokasyo.png"
        , "it_etc_boots.png"
        , "it_etc_rensya.png"

        , "it_tusin_alfa.png"
        , "it_tusin_beta.png"
        , "it_tusin_gamma.png"
        , "it_tusin_delta.png"

        , "st_boxlong.png"
        , "face_bio.png"
        , "face_joe.png"
        , "face_mikata.png"
        , "face_rad.png"
        , "face_shirei.png"
        , "face_taityo.png"
        , "face_teki.png"
        , "face_tyuritu.png"
        , "face_wise.png"
        , "title.png"
        , "map.png"

        , "f_0.png"
        , "para2_l.png"
        , "para2_r.png"

        // ippan
        , "ippan_1010_stand_l.png"
        , "ippan_1010_stand_r.png"
        , "ippan_1020_move1_l.png"
        , "ippan_1020_move1_r.png"
        , "ippan_1020_move2_l.png"
        , "ippan_1020_move2_r.png"
        , "ippan_1030_sit_l.png"
        , "ippan_1030_sit_r.png"
        , "ippan_1040_jump_l.png"
        , "ippan_1040_jump_r.png"
        , "ippan_1050_damage_l.png"
        , "ippan_1050_damage_r.png"
        , "ippan_gre_1010_stand_l.png"
        , "ippan_gre_1010_stand_r.png"
        , "ippan_whi_1010_stand_l.png"
        , "ippan_whi_1010_stand_r.png"

        // sogeki
        , "sogeki_1100_stand_l.png"
        , "sogeki_1100_stand_r.png"
        , "sogeki_1110_sit_l.png"
        , "sogeki_1110_sit_r.png"

        // bazooka explosion
        , "bazooka_1222_explode1.png"
        , "bazooka_1222_explode2.png"

        // heli
        , "heli_1400_move_l.png"
        , "heli_1400_move_r.png"
        , "heli_1410_attack.png"
        , "heli_1411_spark1.png"
        , "heli_1411_spark2.png"
        , "heli_1420_pro1.png"
        , "heli_1420_pro2.png"
        , "heli_1430_explode1.png"
        , "heli_1430_explode2.png"

        // kikou
        , "kikou_1500_stand.png"
        , "kikou_1510_attack.png"
        , "kikou_1511_bit1.png"
        , "kikou_1511_bit2.png"
        , "kikou_1520_explode.png"

        // tou
        , "tou_1800_throw1_l.png"
        , "tou_1800_throw1_r.png"
        , "tou_1800_throw2_l.png"
        , "tou_1800_throw2_r.png"
        , "tou_1800_throw3_l.png"
        , "tou_1800_throw3_r.png"
        , "tou_1800_throw4_l.png"
        , "tou_1800_throw4_r.png"
        , "tou_1810_dead_l.png"
        , "tou_1810_dead_r.png"

        // debu
        , "debu_1900_move1_l.png"
        , "debu_1900_move1_r.png"
        , "debu_1900_move2_l.png"
        , "debu_1900_move2_r.png"
        , "debu_1910_panch1_l.png"
        , "debu_1910_panch1_r.png"
        , "debu_1910_panch2_l.png"
        , "debu_1910_panch2_r.png"

        // wire
        , "wire_2100_parts.png"
        , "wire_2100_stand_l.png"
        , "wire_2100_stand_r.png"
        , "wire_2110_move1_l.png"
        , "wire_2110_move1_r.png"
        , "wire_2110_move2_l.png"
        , "wire_2110_move2_r.png"
        , "wire_2120_attack_l.png"
        , "wire_2120_attack_r.png"

        // kumo
        , "kumo_2200_move1.png"
        , "kumo_2200_move2.png"
        , "kumo_2210_damage.png"

        // syokujin
        , "syokujin_2300_sign.png"
        , "syokujin_2310_eat1.png"
        , "syokujin_2310_eat2.png"

        // crane
        , "crane_2400_move1_l.png"
        , "crane_2400_move1_r.png"
        , "crane_2400_move2.png"
        , "crane_2410_chain.png"

        // barrier
        , "barrier_2600_stay.png"

        // suihei
        , "suihei_2700_stay.png"
        , "suihei_2710_laser.png"

        // naname
        , "naname_2800_stay_l.png"
        , "naname_2800_stay_r.png"
        , "naname_2810_laser_l.png"
        , "naname_2810_laser_r.png"

        // ball
        , "ball_4000_move1.png"
        , "ball_4000_move2.png"

        // slyme
        , "slyme_4200_out1.png"
        , "slyme_4200_out2.png"
        , "slyme_4210_yoko.png"
        , "slyme_4220_tate_l.png"
        , "slyme_4220_tate_r.png"
        , "slyme_4230_wall_l.png"
        , "slyme_4230_wall_r.png"
        , "slyme_4240_corner1_l.png"
        , "slyme_4240_corner1_r.png"
        , "slyme_4250_corner2_l.png"
        , "slyme_4250_corner2_r.png"

        // stoper
        , "stoper_4300_stay.png"

        // truck
        , "truck_4500_stay.png"

        // denki
        , "denki_4600_move1.png"
        , "denki_4600_move2.png"

        // ele
        , "ele_4700_stay.png"

        // floor
        , "floor_4800_stay.png"

        // taityo
        , "taityo_6000_command1_l.png"
        , "taityo_6000_command1_r.png"
        , "taityo_6000_command2_l.png"
        , "taityo_6000_command2_r.png"

        // guard
        , "guard_6200_move1.png"
        , "guard_6200_move2.png"

        // bio
        , "bio_6300_stand.png"
        , "bio_6310_move.png"
        , "bio_6320_sit.png"
        , "bio_6330_wire1.png"
        , "bio_6331_wire2.png"
        , "bio_6332_wire3.png"
        , "bio_6340_dead1.png"
        , "bio_6340_dead2.png"
        , "bio_6340_piece1.png"
        , "bio_6340_piece2.png"

        // alba
        , "alba_6400_stay.png"
        , "alba_6430_explode1.png"
        , "alba_6430_explode2.png"
        , "alba_6430_explode3.png"

        // sokkin
        , "sokkin_7200_move1.png"
        , "sokkin_7200_move2.png"

        // wise
        , "wise_7300_stand.png"
        , "wise_7310_move1.png"
        , "wise_7310_move2.png"

        // map images
        , "a00_map.png"
        , "a01_map.png"
        , "a02_map.png"
        , "a03_map.png"
        , "a04_map.png"
        , "a05_map.png"
        , "a06_map.png"
        , "a07_map.png"
        , "a08_map.png"
        , "a09_map.png"
        , "a10_map.png"
        , "a11_map.png"
        , "a12_map.png"
        , "a13_map.png"
        , "a14_map.png"
        , "a15_map.png"
        , "a16_map.png"
        , "a17_map.png"
        , "a18_map.png"
        , "a19_map.png"
        , "a20_map.png"
        , "a21_map.png"
        , "a22_map.png"
        , "a23_map.png"
        , "a24_map.png"
        , "a25_map.png"
        , "a26_map.png"
    };
    /**
     * Text resource names in a fixed order. The blank lines group them by the number prefix and
     * have no effect on the array.
     */
    String[] aboutLabels={
        "000_0.txt"
        , "000_1.txt"
        , "000_2.txt"
        , "000_3.txt"

        , "010_0.txt"
        , "010_1.txt"

        , "011_0.txt"
        , "011_1.txt"
        , "011_2.txt"

        , "012_0.txt"

        , "020_0.txt"
        , "021_0.txt"

        , "030_0.txt"
        , "030_1.txt"
        , "031_0.txt"

        , "040_0.txt"
        , "040_1.txt"
        , "041_0.txt"

        , "050_0.txt"
        , "051_0.txt"
        , "051_1.txt"

        , "060_0.txt"

        , "070_0.txt"
        , "071_0.txt"
        , "072_0.txt"
        , "072_1.txt"
        , "072_2.txt"
        , "072_3.txt"
        , "072_4.txt"

        , "080_0.txt"
        , "080_1.txt"
        , "081_0.txt"

        , "090_0.txt"
        , "091_0.txt"

        , "100_0.txt"

        , "110_0.txt"
        , "110_1.txt"
        , "111_0.txt"

        , "120_0.txt"
        , "120_1.txt"
        , "121_0.txt"
        , "121_1.txt"
        , "122_0.txt"
        , "122_1.txt"
        , "123_0.txt"
        , "123_1.txt"
        , "124_0.txt"
        , "124_1.txt"
        , "125_0.txt"
        , "126_0.txt"
        , "127_0.txt"

        , "130_0.txt"
        , "131_0.txt"
        , "131_1.txt"
        , "132_0.txt"
        , "133_0.txt"

        , "140_0.txt"
        , "140_1.txt"
        , "141_0.txt"
        , "142_0.txt"

        , "150_0.txt"
        , "151_0.txt"
        , "152_0.txt"
        , "152_1.txt"

        , "160_0.txt"
        , "161_0.txt"
        , "162_0.txt"

        , "200_0.txt"
        , "200_1.txt"
        , "200_2.txt"

        , "comm_0.txt"
        , "option_0.txt"
        , "stage_clr_0.txt"
        , "stage_clr_1.txt"
        , "stage_sel_0.txt"
        , "stage_sel_1.txt"
        , "ending_0.txt"
        , "ending_1.txt"
        , "ending_2.txt"
        , "control_0.txt"
        , "game_over_0.txt"
        , "title_0.txt"
    };
    /**
     * Map names in a fixed order. The entry "18" holds a position like any file name, so removing
     * it would shift every later map by one.
     */
    String[] creditLabels={
        "area_01a.map"
        , "area_01b.map"

        , "area_02a.map"
        , "area_02b.map"

        , "area_03a.map"
        , "area_03b.map"

        , "area_04.map"

        , "area_05a.map"
        , "area_05b.map"
        , "area_05c.map"

        , "area_06a.map"
        , "area_06b.map"

        , "area_07.map"

        , "area_08a.map"
        , "area_08b.map"
        , "area_08c.map"
        , "area_08d.map"
        , "area_08e.map"
        , "18"
        , "area_09.map"

        , "area_10.map"

        , "area_11.map"

        , "area_12a.map"
        , "area_12b.map"
        , "area_12c.map"
        , "area_12d.map"
        , "area_12e.map"
        , "area_12g.map"
        , "area_12h.map"

        , "area_boss.map"
        , "end_01.map"

        , "t_area.map"
        , "t_room.map"
    };
    /**
     * Ninety-six names where the entry at index i is "pal" followed by i as two digits. For
     * example, index 7 is "pal07.dat" and index 95 is "pal95.dat". Keep that pattern if the list
     * changes, because an index past 99 would no longer fit two digits.
     */
    String[] errorLabels={
        "pal00.dat"
        , "pal01.dat"
        , "pal02.dat"
        , "pal03.dat"
        , "pal04.dat"
        , "pal05.dat"
        , "pal06.dat"
        , "pal07.dat"
        , "pal08.dat"
        , "pal09.dat"
        , "pal10.dat"
        , "pal11.dat"
        , "pal12.dat"
        , "pal13.dat"
        , "pal14.dat"
        , "pal15.dat"
        , "pal16.dat"
        , "pal17.dat"
        , "pal18.dat"
        , "pal19.dat"
        , "pal20.dat"
        , "pal21.dat"
        , "pal22.dat"
        , "pal23.dat"
        , "pal24.dat"
        , "pal25.dat"
        , "pal26.dat"
        , "pal27.dat"
        , "pal28.dat"
        , "pal29.dat"
        , "pal30.dat"
        , "pal31.dat"
        , "pal32.dat"
        , "pal33.dat"
        , "pal34.dat"
        , "pal35.dat"
        , "pal36.dat"
        , "pal37.dat"
        , "pal38.dat"
        , "pal39.dat"
        , "pal40.dat"
        , "pal41.dat"
        , "pal42.dat"
        , "pal43.dat"
        , "pal44.dat"
        , "pal45.dat"
        , "pal46.dat"
        , "pal47.dat"
        , "pal48.dat"
        , "pal49.dat"
        , "pal50.dat"
        , "pal51.dat"
        , "pal52.dat"
        , "pal53.dat"
        , "pal54.dat"
        , "pal55.dat"
        , "pal56.dat"
        , "pal57.dat"
        , "pal58.dat"
        , "pal59.dat"
        , "pal60.dat"
        , "pal61.dat"
        , "pal62.dat"
        , "pal63.dat"
        , "pal64.dat"
        , "pal65.dat"
        , "pal66.dat"
        , "pal67.dat"
        , "pal68.dat"
        , "pal69.dat"
        , "pal70.dat"
        , "pal71.dat"
        , "pal72.dat"
        , "pal73.dat"
        , "pal74.dat"
        , "pal75.dat"
        , "pal76.dat"
        , "pal77.dat"
        , "pal78.dat"
        , "pal79.dat"
        , "pal80.dat"
        , "pal81.dat"
        , "pal82.dat"
        , "pal83.dat"
        , "pal84.dat"
        , "pal85.dat"
        , "pal86.dat"
        , "pal87.dat"
        , "pal88.dat"
        , "pal89.dat"
        , "pal90.dat"
        , "pal91.dat"
        , "pal92.dat"
        , "pal93.dat"
        , "pal94.dat"
        , "pal95.dat"
    };
    boolean ready;

/**
 * コンストラクタ
 */
    public GameCanvas(Bionic midlet)
    {
        // The constructor sets this to false explicitly, so any code that waits on it sees false
        // until something later sets it.
        ready = false;
        // Keeps the owning MIDlet so the canvas can reach it after construction. This is the only
        // place the field is assigned here.
        bionic = midlet;

        //フルスクリーンにする
        setFullScreenMode(true);
    }

}
