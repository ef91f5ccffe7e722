// Stand-in for the low-code host's block API (not served by any registry): marks a class or
// method as blocks for the host's editor.
package cronapi;

public @interface CronapiMetaData {

  String categoryName() default "";

  String[] categoryTags() default {};

  ObjectType returnType() default ObjectType.OBJECT;

  enum ObjectType {
    OBJECT, STATEMENTSENDER
  }
}
