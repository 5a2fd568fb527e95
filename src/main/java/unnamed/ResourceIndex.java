/*
 * Two parallel tables keyed by the same position: resourcePaths gives each resource's classpath
 * path and resourceSizes its byte length, 55 entries each. ImageLoader opens a resource by this
 * position and allocates exactly the listed size, and TileLayer reads position 17, a .bin file, as
 * its grid.
 */
package unnamed;

public interface ResourceIndex {
   /**
    * A size must match its file exactly, and any entry added or removed must change both arrays at
    * the same position, since callers use fixed positions such as 17.
    */
   int[] resourceSizes = new int[]{1188, 968, 13054, 300, 423, 2982, 1664, 6057, 3055, 1122, 1202, 1669, 807, 3249, 309, 2474, 246, 544, 233, 1588, 3079, 3888, 2806, 34, 181, 70, 1723, 699, 4604, 1433, 1011, 1957, 222, 2440, 1964, 2594, 352, 312, 459, 303, 2343, 2338, 2808, 250, 261, 1303, 328, 12358, 5647, 8428, 3016, 2388, 1992, 8508, 806};
   String[] resourcePaths = new String[]{"/2d_reduced_macro.png", "/2d_reduced_walls.png", "/animdata.bin", "/color.bin", "/effects.png", "/event_screen_bg.png", "/home_objects.png", "/home_objects_02.png", "/home_objects_03.png", "/home_objects_04.png", "/home_object_door_01.png", "/hud_icons_action_queue.png", "/hud_icons_small.png", "/image.bin", "/macromap_cars.png", "/macromap_houses.png", "/macromap_sims.png", "/map_macromap.bin", "/menu_create_sim.png", "/mg_log.png", "/mg_nfshp.png", "/mg_sims3.png", "/mg_tetris.png", "/minigame_repairing_board_0.bin", "/mini_game_cleaning.png", "/moregames", "/object_tree.png", "/simscolors.bin", "/simsdata.bin", "/simshouses.bin", "/simsui.bin", "/simsworld.bin", "/sims_effects.png", "/sims_f_1_1_cas.png", "/sims_f_1_1_nw.png", "/sims_f_1_1_sw.png", "/sims_f_hair01.png", "/sims_f_hair02.png", "/sims_f_hair03.png", "/sims_f_hair04.png", "/sims_m_1_1_cas.png", "/sims_m_1_1_nw.png", "/sims_m_1_1_sw.png", "/sims_m_hair01.png", "/sims_m_hair02.png", "/sims_m_hair03.png", "/sims_m_hair04.png", "/splash_bg_01.png", "/splash_ea.png", "/splash_sims3.png", "/title_sims3.png", "/ui_cas.png", "/ui_elements.png", "/menu.mid", "/ui_select.amr"};
}
