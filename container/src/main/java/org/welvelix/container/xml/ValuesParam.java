package org.welvelix.container.xml;

import java.util.List;

/**
 * A named init parameter that holds a list of String values.
 */
public class ValuesParam
{
   private String name;

   private List<String> values;

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public List<String> getValues()
   {
      return values;
   }

   public void setValues(List<String> values)
   {
      this.values = values;
   }
}
