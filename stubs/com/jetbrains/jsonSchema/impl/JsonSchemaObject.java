// Stand-in for the IDE's JSON-schema object (com.jetbrains.jsonSchema.impl.JsonSchemaObject): one node of a read schema.
// Declared in Java so that Kotlin code can both use JsonSchemaObject::getId and read .id.
package com.jetbrains.jsonSchema.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonSchemaObject {
  private final JsonSchemaObject root;
  private final String pointer;
  /** Every object of the schema document by its JSON pointer; filled on the root only. */
  private final Map<String, JsonSchemaObject> byPointer = new HashMap<>();
  private final Map<String, JsonSchemaObject> properties = new LinkedHashMap<>();
  private final Map<String, JsonSchemaObject> definitions = new LinkedHashMap<>();
  private String id;
  private String ref;
  private String type;
  private List<JsonSchemaObject> oneOf;
  private JsonSchemaObject itemsSchema;
  private JsonSchemaObject additionalPropertiesSchema;

  /** @param root the document's root object, or null for the root itself; @param pointer e.g. "#" or "#/properties/name" */
  public JsonSchemaObject(JsonSchemaObject root, String pointer) {
    this.root = root;
    this.pointer = pointer;
    getRoot().byPointer.put(pointer, this);
  }

  public JsonSchemaObject getRoot() { return root == null ? this : root; }

  /** The object's JSON pointer in its schema document: "#" for the root, "#/definitions/pkg.Msg", "#/properties/name". */
  public String getPointer() { return pointer; }

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }

  /** The "$ref" value as written, e.g. "#/definitions/pkg.Msg" or "#/" (the root); null when absent. */
  public String getRef() { return ref; }
  public void setRef(String ref) { this.ref = ref; }

  public String getType() { return type; }
  public void setType(String type) { this.type = type; }

  /** The "properties" by name (empty when absent); mutable, for the reader. */
  public Map<String, JsonSchemaObject> getProperties() { return properties; }

  /** The "definitions" by name (empty when absent); mutable, for the reader. */
  public Map<String, JsonSchemaObject> getDefinitions() { return definitions; }

  /** The "oneOf" variants, or null when absent. */
  public List<JsonSchemaObject> getOneOf() { return oneOf; }
  public void setOneOf(List<JsonSchemaObject> oneOf) { this.oneOf = oneOf; }

  /** The "items" schema when it is an object, else null. */
  public JsonSchemaObject getItemsSchema() { return itemsSchema; }
  public void setItemsSchema(JsonSchemaObject itemsSchema) { this.itemsSchema = itemsSchema; }

  /** The "additionalProperties" schema when it is an object (not a boolean), else null. */
  public JsonSchemaObject getAdditionalPropertiesSchema() { return additionalPropertiesSchema; }
  public void setAdditionalPropertiesSchema(JsonSchemaObject schema) { this.additionalPropertiesSchema = schema; }

  /** The object a local "$ref" ("#", "#/", "#/definitions/X", any pointer of this document) names; null for other refs. */
  public JsonSchemaObject resolveRef(String ref) {
    if (ref == null || !ref.startsWith("#")) return null;
    String key = ref.length() > 1 && ref.endsWith("/") ? ref.substring(0, ref.length() - 1) : ref;
    return getRoot().byPointer.get(key);
  }

  @Override
  public String toString() {
    return "JsonSchemaObject(" + pointer + (id != null ? ", id=" + id : "") + (ref != null ? ", $ref=" + ref : "") + ")";
  }
}
