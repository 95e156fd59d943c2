package quabedex.interview.quotas;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import quabedex.base.enums.SORT_DIRECTION;
import quabedex.base.misc.StringTools;
import quabedex.tokenizer.tokens.Token;

/**
 * Represents a single entry in a quota list
 */
public class QuotaEntity
{
   public String name;
   public int current;
   public int target;
   public String desc;
   public Set<String> users;

   /**
    * the constructor
    * @param name name of entry
    * @param current number of cases reached
    * @param target number of cases wanted
    * @param desc description
    * @param userList list of users
    */
   public QuotaEntity(final String name, final int current, final int target, final String desc, final String userList)
   {
      this.name = name;
      this.current = current;
      this.target = target;
      this.desc = desc;

      final Token[] usrs = Token.split(userList);
      this.users = new HashSet<>();

      for (final Token u : usrs)
         this.users.add(u.getText());
   }

   /**
    * Unlike the string constructor, a null token array leaves users null. hasUser, getUserString
    * and toOutputString treat that as no users, and merge keeps the current users.
    */
   public QuotaEntity(final String name, final int current, final int target, final String desc, final Token[] usrs)
   {
      this.name = name;
      this.current = current;
      this.target = target;
      this.desc = desc;

      if (usrs != null)
      {
         this.users = new HashSet<>();

         for (final Token u : usrs)
            this.users.add(u.getText());
      }
   }

   /**
    * Copies the description and target but never the name or current, so the count already reached
    * survives a merge. Users are replaced whenever the other entity has a set, even an empty one.
    */
   public void merge(final QuotaEntity entity)
   {
      // set description
      this.desc = entity.desc;

      // target
      this.target = entity.target;

      // persist the user list
      if (entity.users != null)
      {
         this.users = new HashSet<>();
         this.users.addAll(entity.users);
      }
   }

   /**
    * @param user
    * @return true, when user is in user set
    */
   public boolean hasUser(final String user)
   {
      return this.users != null && this.users.contains(user);
   }

   /**
    * @return the users as a space delimited string
    */
   public String getUserString()
   {
      final StringBuilder b = new StringBuilder();

      if (this.users != null)
      {
         Iterator<String> elements = this.users.iterator();

         while (elements.hasNext())
         {
            b.append(elements.next());

            if (elements.hasNext())
               b.append(" ");
         }
      }
      return b.toString();
   }

   /**
    * @return true, when quota is open
    **/
   public boolean isOpen()
   {
      // Open only while current is strictly below target, so a target of 0 is never open.
      return this.current < this.target;
   }

   /**
    * search filter
    * @param search the search value
    * @return true, when filter is met
    **/
   public boolean matches(final String search)
   {
      // Text and search are both lowercased. For example, a name of "North" matches "nor" and "Nor".
      final String text = this.desc != null ? this.name.concat(this.desc) : this.name;
      return text.toLowerCase().contains(search.toLowerCase());
   }

   /**
    * @see Object#equals(Object)
    */
   @Override
   public boolean equals(final Object obj)
   {
      if (!(obj instanceof QuotaEntity))
         return false;

      final QuotaEntity compare = (QuotaEntity) obj;
      // Equality rests on the name alone.
      return this.name.equals(compare.getName());
   }

   /**
    * @return the name
    */
   public String getName()
   {
      return this.name;
   }

   /**
    * @return the entity as a line of name, target, description and users
    */
   public String toOutputString()
   {
      // Example: name "A1", target 50, desc "North" and users u1 and u2 give A1 50 "North" "u1
      // u2". The user order follows the hash set.
      final String dn = StringTools.nullOrEmpty(this.desc) ? "" : " \"" + desc + "\"";

      String users = "";

      if (this.users != null && !this.users.isEmpty())
      {
         String ul = "\"";

         final Iterator<String> i = this.users.iterator();

         while (i.hasNext())
         {
            final String next = i.next();
            ul = ul.concat(next + " ");
         }

         users = " " + ul.trim() + "\"";
      }

      return String.format("%s %d%s%s", name, target, dn, users);
   }

   /**
    * @param entity
    * @param sortDef
    * @return compare value
    */
   public int compare(final QuotaEntity entity, final QuotaSortingDefinition sortDef)
   {
      String a = null;
      String b = null;

      switch (sortDef.getProperty())
      {
         case current:
         {
            // Numeric fields compare by difference, and DESC swaps the operands.
            return sortDef.getDirection() == SORT_DIRECTION.ASC ? this.current - entity.current : entity.current - this.current;
         }
         case description:
         {
            a = this.desc != null ? this.desc : "";
            b = entity.desc != null ? entity.desc : "";
            break;
         }
         case name:
         {
            a = this.name != null ? this.name : "";
            b = entity.name != null ? entity.name : "";
            break;
         }
         case target:
         {
            return sortDef.getDirection() == SORT_DIRECTION.ASC ? this.target - entity.target : entity.target - this.target;
         }
      }

      // If either string is null or empty, blank values rank equal to each other and after all
      // others, so blank values never move ahead of others.
      if (StringTools.anyNullOrEmpty(a, b))
         return StringTools.nullOrEmpty(a) ? (StringTools.nullOrEmpty(b) ? 0 : 1) : -1;

      a = a.toLowerCase();
      b = b.toLowerCase();

      return sortDef.getDirection() == SORT_DIRECTION.ASC ? a.compareTo(b) : b.compareTo(a);
   }
}
