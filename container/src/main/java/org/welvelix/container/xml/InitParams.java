package org.welvelix.container.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * The init parameters of a component, looked up by name.
 */
public class InitParams
{
   private final Map<String, ValuesParam> params = new HashMap<String, ValuesParam>();

   public void addParam(ValuesParam param)
   {
      params.put(param.getName(), param);
   }

   public ValuesParam getValuesParam(String name)
   {
      return params.get(name);
   }
}
