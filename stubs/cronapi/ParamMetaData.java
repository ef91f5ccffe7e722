// Stand-in for the low-code host's block API (not served by any registry): describes a block's
// parameter for the host's editor.
package cronapi;

import cronapi.CronapiMetaData.ObjectType;

public @interface ParamMetaData {

  String blockType() default "";

  ObjectType type() default ObjectType.OBJECT;
}
