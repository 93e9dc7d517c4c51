/*
 * Resolves the SDK's Android resource IDs at run time by name, so each public int field of the
 * nested holder classes ends up holding the ID of the resource whose name matches the field. One
 * lazily built shared instance owns one holder per resource type. Each holder's constructor passes
 * itself to getResourceIDs. That method reflects over the holder's public fields and asks
 * Resources.getIdentifier for each field name, under the holder's type string and the context's
 * package. It writes the result back into the field, and a missing resource leaves 0. Callers read
 * IDs such as getInstance(ctx).drawable.com_ixnotec_speechanywhere_icon once the constructor has
 * returned.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public final class SDKResources {
  /**
   * Each holder is built and filled inside the constructor below, so once an SDKResources exists
   * these fields refer to holders whose lookups have already run; any int field whose resource was
   * not found holds 0.
   */
  public ResourceClass_Array array;
  public ResourceClass_Drawable drawable;
  public ResourceClass_Id id;
  public ResourceClass_Layout layout;
  public ResourceClass_String string;
  /**
   * Stays null until the first getInstance call; after that the same object is handed out for as
   * long as the class stays loaded.
   */
  private static SDKResources instance = null;

  /**
   * Builds the shared instance on the first call, using that call's context for every lookup;
   * later calls return the stored object and ignore their ctx, so a context passed later never
   * changes the resolved IDs or the package they were searched in.
   */
  public static SDKResources getInstance(Context ctx) {
    if (SDKResources.instance == null)
      SDKResources.instance = new SDKResources(ctx);

    return SDKResources.instance;
  }
  
  /**
   * Public, so a caller may also build a separate instance outside getInstance; each of the five
   * assignments runs a full reflection pass for one resource type. The holders are inner
   * (non-static) classes, so they can only be created with an enclosing SDKResources, here the
   * object under construction.
   */
  public SDKResources(Context ctx) {
    this.array = new ResourceClass_Array(ctx);
    this.drawable = new ResourceClass_Drawable(ctx);
    this.id = new ResourceClass_Id(ctx);
    this.layout = new ResourceClass_Layout(ctx);
    this.string = new ResourceClass_String(ctx);
  }
  
  // Fills every public int field of the given class with the resource ID of the same name
  private static void getResourceIDs(ResourceClass_Base resourceClass, Context ctx) {
    // getIdentifier below searches the package reported by ctx.getPackageName(), so names are
    // resolved within the package of the context that built the instance.
    Resources res = ctx.getResources();
    // getFields returns only public fields, inherited ones included, in no fixed order; non-public
    // fields are skipped. A field's exact Java name is the resource name looked up, so renaming a
    // field without renaming the resource makes its lookup return 0.
    for (Field f : resourceClass.getClass().getFields()) {
      // Example: in the drawable holder the field com_ixnotec_speechanywhere_icon becomes
      // getIdentifier("com_ixnotec_speechanywhere_icon", "drawable", package), which returns 0
      // when no such resource exists. This call sits outside the try, so anything it throws leaves
      // the method and aborts the holder's constructor.
      int value = res.getIdentifier(f.getName(), resourceClass.getResourceType(), ctx.getPackageName());
      try {
        Logger.t("SDKResources", "Resource query for " + resourceClass.getClass().getSimpleName() + "." + f.getName() + " returned " + value, "SDKResources", "getResourceIDs", 0);
        // Runs before the 0 check, so a missing resource still writes 0 into the field; on a
        // freshly built holder the field already held 0, so the result is the same.
        f.setInt(resourceClass, value);
        // getIdentifier reports an unknown name as 0, which is never a real resource ID, so 0
        // marks a name with no matching resource; the field keeps 0 and only a warning is logged.
        if (value == 0)
          Logger.w("SDKResources", "Resource not found: " + resourceClass.getClass().getSimpleName() + "." + f.getName(), "SDKResources", "getResourceIDs", 0);
        else
          Logger.i("SDKResources", "Found resource: " + resourceClass.getClass().getSimpleName() + "." + f.getName() + ", ID=" + value, "SDKResources", "getResourceIDs", 0);
      } catch (Exception e) {
        // Any exception from the logging calls or setInt, such as IllegalArgumentException for a
        // public field whose type cannot take an int, is logged here and the loop moves on to the
        // next field, so one bad field does not stop the rest from being filled.
        Logger.w("SDKResources", "Exception when setting " + resourceClass.getClass().getSimpleName() + "." + f.getName() + ":" + e, "SDKResources", "getResourceIDs", 0);
      }
    }
  }
  
  /**
   * Common parent so getResourceIDs can accept any holder and ask it for its type string; it
   * declares no fields, so it adds nothing to the getFields scan.
   */
  public abstract class ResourceClass_Base {
    /**
     * Must return the Android resource type name passed as getIdentifier's second argument, such
     * as "drawable" or "string"; a misspelled type makes every lookup in that holder return 0.
     */
    public abstract String getResourceType();
  }
  
  /**
   * Declares no public int fields, so the lookup pass its constructor runs visits nothing and the
   * holder carries no IDs.
   */
  public final class ResourceClass_Array extends ResourceClass_Base {
    @Override
    public String getResourceType() {
      return "array";
    }
    
    public ResourceClass_Array(Context ctx) {
      SDKResources.getResourceIDs(this, ctx);
    }
  }
  
  /**
   * Holds drawable IDs. Flame animation frames come as 16 plain fields (1 to 16) and 16 _sm
   * fields, each resolved by its own name, so adding a frame means adding both a field and a
   * drawable of exactly that name.
   */
  public final class ResourceClass_Drawable extends ResourceClass_Base {
    @Override
    public String getResourceType() {
      return "drawable";
    }

    public int com_ixnotec_speechanywhere_arrow_bottom;
    public int com_ixnotec_speechanywhere_arrow_top;
    public int com_ixnotec_speechanywhere_background;
    
    public int com_ixnotec_speechanywhere_btn_stop;
    public int com_ixnotec_speechanywhere_btn_stop_tap;
    
    public int com_ixnotec_speechanywhere_icon;
    
    public int com_ixnotec_speechanywhere_speechbubble;
    public int com_ixnotec_speechanywhere_flame;
    public int com_ixnotec_speechanywhere_flameanimationdrawable;
    public int com_ixnotec_speechanywhere_flameanimationdrawable_text;
    public int com_ixnotec_speechanywhere_progressanimation_red;
    public int com_ixnotec_speechanywhere_progressanimation_grey;
    public int com_ixnotec_speechanywhere_flameanimation_1;
    public int com_ixnotec_speechanywhere_flameanimation_2;
    public int com_ixnotec_speechanywhere_flameanimation_3;
    public int com_ixnotec_speechanywhere_flameanimation_4;
    public int com_ixnotec_speechanywhere_flameanimation_5;
    public int com_ixnotec_speechanywhere_flameanimation_6;
    public int com_ixnotec_speechanywhere_flameanimation_7;
    public int com_ixnotec_speechanywhere_flameanimation_8;
    public int com_ixnotec_speechanywhere_flameanimation_9;
    public int com_ixnotec_speechanywhere_flameanimation_10;
    public int com_ixnotec_speechanywhere_flameanimation_11;
    public int com_ixnotec_speechanywhere_flameanimation_12;
    public int com_ixnotec_speechanywhere_flameanimation_13;
    public int com_ixnotec_speechanywhere_flameanimation_14;
    public int com_ixnotec_speechanywhere_flameanimation_15;
    public int com_ixnotec_speechanywhere_flameanimation_16;
    public int com_ixnotec_speechanywhere_flameanimation_1_sm;
    public int com_ixnotec_speechanywhere_flameanimation_2_sm;
    public int com_ixnotec_speechanywhere_flameanimation_3_sm;
    public int com_ixnotec_speechanywhere_flameanimation_4_sm;
    public int com_ixnotec_speechanywhere_flameanimation_5_sm;
    public int com_ixnotec_speechanywhere_flameanimation_6_sm;
    public int com_ixnotec_speechanywhere_flameanimation_7_sm;
    public int com_ixnotec_speechanywhere_flameanimation_8_sm;
    public int com_ixnotec_speechanywhere_flameanimation_9_sm;
    public int com_ixnotec_speechanywhere_flameanimation_10_sm;
    public int com_ixnotec_speechanywhere_flameanimation_11_sm;
    public int com_ixnotec_speechanywhere_flameanimation_12_sm;
    public int com_ixnotec_speechanywhere_flameanimation_13_sm;
    public int com_ixnotec_speechanywhere_flameanimation_14_sm;
    public int com_ixnotec_speechanywhere_flameanimation_15_sm;
    public int com_ixnotec_speechanywhere_flameanimation_16_sm;
    public int com_ixnotec_speechanywhere_volumebar_disabled;
    public int com_ixnotec_speechanywhere_volumebar_green;
    public int com_ixnotec_speechanywhere_volumebar_red;
    public int com_ixnotec_speechanywhere_volumebar_yellow;
    public int com_ixnotec_speechanywhere_volumesegment;
    public int com_ixnotec_speechanywhere_volumesegment_green;
    public int com_ixnotec_speechanywhere_volumesegment_red;
    public int com_ixnotec_speechanywhere_volumesegment_yellow;	

    public int com_ixnotec_speechanywhere_record_button;
    public int com_ixnotec_speechanywhere_record_normal;
    public int com_ixnotec_speechanywhere_record_active;
    public int com_ixnotec_speechanywhere_hidekeyboard;
    public int com_ixnotec_speechanywhere_options;
    public int com_ixnotec_speechanywhere_showkeyboard;
    public int com_ixnotec_speechanywhere_bluetooth_passive;
    public int com_ixnotec_speechanywhere_bluetooth_active;
    /**
     * Runs after the fields have taken their default 0, so the lookup result replaces it; a field
     * given an initializer here would also be overwritten by the lookup, 0 included.
     */
    public ResourceClass_Drawable(Context ctx) {
      SDKResources.getResourceIDs(this, ctx);
    }
  }
  
  /**
   * Holds view IDs under the "id" type. Several names also appear in the drawable holder, such as
   * com_ixnotec_speechanywhere_flame, but the lookups differ in type, so the two fields resolve
   * independently and need not hold the same value.
   */
  public final class ResourceClass_Id extends ResourceClass_Base {
    @Override
    public String getResourceType() {
      return "id";
    }
    
    /**
     * Volume bar IDs: positions 1 to 10 in each of four colors, green, disabled, yellow and red,
     * each looked up by name on its own.
     */
    public int com_ixnotec_speechanywhere_volumebar_1_green;
    public int com_ixnotec_speechanywhere_volumebar_2_green;
    public int com_ixnotec_speechanywhere_volumebar_3_green;
    public int com_ixnotec_speechanywhere_volumebar_4_green;
    public int com_ixnotec_speechanywhere_volumebar_5_green;
    public int com_ixnotec_speechanywhere_volumebar_6_green;
    public int com_ixnotec_speechanywhere_volumebar_7_green;
    public int com_ixnotec_speechanywhere_volumebar_8_green;
    public int com_ixnotec_speechanywhere_volumebar_9_green;
    public int com_ixnotec_speechanywhere_volumebar_10_green;
    public int com_ixnotec_speechanywhere_volumebar_1_disabled;
    public int com_ixnotec_speechanywhere_volumebar_2_disabled;
    public int com_ixnotec_speechanywhere_volumebar_3_disabled;
    public int com_ixnotec_speechanywhere_volumebar_4_disabled;
    public int com_ixnotec_speechanywhere_volumebar_5_disabled;
    public int com_ixnotec_speechanywhere_volumebar_6_disabled;
    public int com_ixnotec_speechanywhere_volumebar_7_disabled;
    public int com_ixnotec_speechanywhere_volumebar_8_disabled;
    public int com_ixnotec_speechanywhere_volumebar_9_disabled;
    public int com_ixnotec_speechanywhere_volumebar_10_disabled;
    public int com_ixnotec_speechanywhere_volumebar_1_yellow;
    public int com_ixnotec_speechanywhere_volumebar_2_yellow;
    public int com_ixnotec_speechanywhere_volumebar_3_yellow;
    public int com_ixnotec_speechanywhere_volumebar_4_yellow;
    public int com_ixnotec_speechanywhere_volumebar_5_yellow;
    public int com_ixnotec_speechanywhere_volumebar_6_yellow;
    public int com_ixnotec_speechanywhere_volumebar_7_yellow;
    public int com_ixnotec_speechanywhere_volumebar_8_yellow;
    public int com_ixnotec_speechanywhere_volumebar_9_yellow;
    public int com_ixnotec_speechanywhere_volumebar_10_yellow;
    public int com_ixnotec_speechanywhere_volumebar_1_red;
    public int com_ixnotec_speechanywhere_volumebar_2_red;
    public int com_ixnotec_speechanywhere_volumebar_3_red;
    public int com_ixnotec_speechanywhere_volumebar_4_red;
    public int com_ixnotec_speechanywhere_volumebar_5_red;
    public int com_ixnotec_speechanywhere_volumebar_6_red;
    public int com_ixnotec_speechanywhere_volumebar_7_red;
    public int com_ixnotec_speechanywhere_volumebar_8_red;
    public int com_ixnotec_speechanywhere_volumebar_9_red;
    public int com_ixnotec_speechanywhere_volumebar_10_red;
    public int com_ixnotec_speechanywhere_wcis_web_view;
    public int com_ixnotec_speechanywhere_wcis_wrapper;

    public int com_ixnotec_speechanywhere_flame;
    public int com_ixnotec_speechanywhere_arrow_top;
    public int com_ixnotec_speechanywhere_arrow_bottom;

    public int com_ixnotec_speechanywhere_stop_default;
    public int com_ixnotec_speechanywhere_stop_tap;

    public int com_ixnotec_speechanywhere_recordbutton_normal;
    public int com_ixnotec_speechanywhere_recordbutton_active;
    public int com_ixnotec_speechanywhere_recordbutton_background;
    public int com_ixnotec_speechanywhere_options;
    public int com_ixnotec_speechanywhere_recordprogressbar;
    public int com_ixnotec_speechanywhere_keyboardbutton_open;
    public int com_ixnotec_speechanywhere_keyboardbutton_closed;
    public int com_ixnotec_speechanywhere_bluetooth_passive;
    public int com_ixnotec_speechanywhere_bluetooth_active;
  
    /**
     * Volume meter IDs run 0 to 9 rather than 1 to 10, again in grey, green, yellow and red, ten
     * per color.
     */
    public int com_ixnotec_speechanywhere_volumemeter_0_grey;
    public int com_ixnotec_speechanywhere_volumemeter_1_grey;
    public int com_ixnotec_speechanywhere_volumemeter_2_grey;
    public int com_ixnotec_speechanywhere_volumemeter_3_grey;
    public int com_ixnotec_speechanywhere_volumemeter_4_grey;
    public int com_ixnotec_speechanywhere_volumemeter_5_grey;
    public int com_ixnotec_speechanywhere_volumemeter_6_grey;
    public int com_ixnotec_speechanywhere_volumemeter_7_grey;
    public int com_ixnotec_speechanywhere_volumemeter_8_grey;
    public int com_ixnotec_speechanywhere_volumemeter_9_grey;
    public int com_ixnotec_speechanywhere_volumemeter_0_green;
    public int com_ixnotec_speechanywhere_volumemeter_1_green;
    public int com_ixnotec_speechanywhere_volumemeter_2_green;
    public int com_ixnotec_speechanywhere_volumemeter_3_green;
    public int com_ixnotec_speechanywhere_volumemeter_4_green;
    public int com_ixnotec_speechanywhere_volumemeter_5_green;
    public int com_ixnotec_speechanywhere_volumemeter_6_green;
    public int com_ixnotec_speechanywhere_volumemeter_7_green;
    public int com_ixnotec_speechanywhere_volumemeter_8_green;
    public int com_ixnotec_speechanywhere_volumemeter_9_green;
    public int com_ixnotec_speechanywhere_volumemeter_0_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_1_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_2_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_3_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_4_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_5_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_6_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_7_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_8_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_9_yellow;
    public int com_ixnotec_speechanywhere_volumemeter_0_red;
    public int com_ixnotec_speechanywhere_volumemeter_1_red;
    public int com_ixnotec_speechanywhere_volumemeter_2_red;
    public int com_ixnotec_speechanywhere_volumemeter_3_red;
    public int com_ixnotec_speechanywhere_volumemeter_4_red;
    public int com_ixnotec_speechanywhere_volumemeter_5_red;
    public int com_ixnotec_speechanywhere_volumemeter_6_red;
    public int com_ixnotec_speechanywhere_volumemeter_7_red;
    public int com_ixnotec_speechanywhere_volumemeter_8_red;
    public int com_ixnotec_speechanywhere_volumemeter_9_red;
    
    public ResourceClass_Id(Context ctx) {
      SDKResources.getResourceIDs(this, ctx); 
    }
  }
  
  /**
   * Holds the two layout IDs, looked up under the "layout" type in the same way as the other
   * holders.
   */
  public final class ResourceClass_Layout extends ResourceClass_Base {
    @Override
    public String getResourceType() {
      return "layout";
    }
    
    public int com_ixnotec_speechanywhere_feedback_bubble;
    public int com_ixnotec_speechanywhere_speech_keyboard;
    
    public ResourceClass_Layout(Context ctx) {
      SDKResources.getResourceIDs(this, ctx); 
    }
  }
  
  /**
   * Supplies "menu" to getResourceIDs; it declares no public int fields, so its lookup pass sets
   * nothing.
   */
  public final class ResourceClass_Menu extends ResourceClass_Base {
    @Override
    public String getResourceType() {
      return "menu";
    }
    
    public ResourceClass_Menu(Context ctx) {
      SDKResources.getResourceIDs(this, ctx); 
    }
  }
  
  /**
   * Error texts come in pairs: each message field has a matching field with a _title suffix. Each
   * half is resolved separately, so a missing title string yields 0 even when its message exists,
   * and the reverse.
   */
  public final class ResourceClass_String extends ResourceClass_Base {
    @Override
    public String getResourceType() {
      return "string";
    }
    
    public int com_ixnotec_speechanywhere_error_message_connection;
    public int com_ixnotec_speechanywhere_error_message_webservice_internal_service_error;
    public int com_ixnotec_speechanywhere_error_message_webservice_out_of_resources;
    public int com_ixnotec_speechanywhere_error_message_webservice_invalid_connection_info;
    public int com_ixnotec_speechanywhere_error_message_webservice_invalid_partner_guid;
    public int com_ixnotec_speechanywhere_error_message_webservice_invalid_license_guid;
    public int com_ixnotec_speechanywhere_error_message_webservice_user_not_licensed;
    public int com_ixnotec_speechanywhere_error_message_webservice_license_expired;
    public int com_ixnotec_speechanywhere_error_message_webservice_application_name_is_empty;
    public int com_ixnotec_speechanywhere_error_message_webservice_version_not_supported;
    public int com_ixnotec_speechanywhere_error_message_nms_server_not_reachable;
    public int com_ixnotec_speechanywhere_error_message_connecting_to_server;
    public int com_ixnotec_speechanywhere_error_message_certificate_invalid;
    public int com_ixnotec_speechanywhere_error_message_webservice_language_not_supported;
    public int com_ixnotec_speechanywhere_error_message_user_id;
    public int com_ixnotec_speechanywhere_error_message_webservice_invalid_on_premise_mode;
    public int com_ixnotec_speechanywhere_error_message_audio;
    public int com_ixnotec_speechanywhere_error_message_connection_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_internal_service_error_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_out_of_resources_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_invalid_connection_info_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_invalid_partner_guid_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_invalid_license_guid_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_user_not_licensed_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_license_expired_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_application_name_is_empty_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_version_not_supported_title;
    public int com_ixnotec_speechanywhere_error_message_nms_server_not_reachable_title;
    public int com_ixnotec_speechanywhere_error_message_connecting_to_server_title;
    public int com_ixnotec_speechanywhere_error_message_certificate_invalid_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_language_not_supported_title;
    public int com_ixnotec_speechanywhere_error_message_user_id_title;
    public int com_ixnotec_speechanywhere_error_message_webservice_invalid_on_premise_mode_title;
    public int com_ixnotec_speechanywhere_error_message_audio_title;
    
    public ResourceClass_String(Context ctx) {
      SDKResources.getResourceIDs(this, ctx); 
    }
  }
  
  /**
   * Uses "xml" as its type; like the menu holder it declares no public int fields, so constructing
   * it resolves nothing.
   */
  public final class ResourceClass_Xml extends ResourceClass_Base {
    @Override
    public String getResourceType() {
      return "xml";
    }
    
    public ResourceClass_Xml(Context ctx) {
      SDKResources.getResourceIDs(this, ctx); 
    }
  }
}
