/*
 * Loads a Tag Manager container once, through a lazily built singleton, and registers itself as
 * the function-call tag handler for each event type that names a handler. Until the load succeeds,
 * EventTracker queues events; onResult flushes that queue so they reach the data layer in order.
 * pushEvent keeps at most one callback per event type, and execute runs and removes it when the
 * container fires the matching tag. The nested AbTest enum reads weight strings from the
 * container, draws a weighted random group, stores it in preferences and reports it to the data
 * layer and the analytics tracker.
 */
package com.sellalia.common.analytics2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.ads.AdRulesFetcher;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the load callback, the function-call tag handler and the refresh listener, so the same
 * instance is passed to all three registrations.
 */
public class ContainerManager implements ResultCallback, Container.FunctionCallTagCallback, ContainerHolder.ContainerAvailableListener
{
   public interface EventCallback
   {
      void onEvent( Map<String, Object> parameters );
   }

   /**
    * The result is cast to ContainerHolder because loadContainerPreferNonDefault delivers one. On
    * success, tags are registered before EventTracker.flushPending runs, so tags fired by the
    * flushed events already find their callbacks. On a failed status the holder stays null and the
    * event queue is left as it is.
    */
   @Override
   public void onResult( @NonNull Result result )
   {
      final ContainerHolder containerHolder = ( ContainerHolder )result;
      Container container = containerHolder.getContainer();

      if( result.getStatus().isSuccess() )
      {
         this.containerHolder = containerHolder;
         registerFunctionCallTags( container );

         containerHolder.setContainerAvailableListener( this );

         EventTracker.flushPending();
      }
      else
      {
         DebugLog.logTrace( logClass, "loading error" );
      }
   }

   public enum AbTest
   {
      /**
       * Arguments are the container key holding the comma-separated weights, the data layer
       * variable, the custom dimension index, then the group names in the same order as the
       * weights.
       */
      SKIP_END_SCREEN( "ABTestSkipEndScreenPercent", "skipEndScreenDataLayerVariableValue", 7, "end_screen_countdown_five_seconds", "end_screen_skip_end_card" ),
      NO_THUMBNAIL_PADDING( "ABTestNoThumbnailPaddingPercent", "noThumbnailPaddingDataLayerVariableValue", 8, "channel_thumbnail_padding_included", "channel_thumbnail_padding_removed" );

      private final String containerKey;
      /**
       * Derived from containerKey by the constructor, e.g. "ABTestSkipEndScreenPercent" becomes
       * "ABTestSkipEndScreenPercentGroupPercent".
       */
      public final String groupPercentKey;
      public final String assignedGroupKey;
      private final String[] groups;
      private final String dataLayerVariable;
      private final int customDimensionIndex;
      private final Class< ? > logClass = getClass();

      /**
       * Tests without a resolvable group are skipped; calling getGroup here may draw and persist a
       * group as a side effect.
       */
      public static void pushToDataLayer( DataLayer dataLayer )
      {
         for( AbTest test : AbTest.values() )
         {
            String group = test.getGroup();
            if( TextUtils.isEmpty( group ) == false )
            {
               dataLayer.push( test.dataLayerVariable, group );
            }
         }
      }

      /**
       * Sends one screen-view hit per test that has a group, each carrying that test's custom
       * dimension.
       */
      public static void sendToTracker( Tracker tracker )
      {
         for( AbTest test : AbTest.values() )
         {
            String group = test.getGroup();
            if( TextUtils.isEmpty( group ) == false )
            {
               tracker.send( new HitBuilders.ScreenViewBuilder().setCustomDimension( test.customDimensionIndex, group ).build() );
            }
         }
      }

      /**
       * Clears only the in-memory cache; the stored weights and index stay, so the next getGroup
       * returns the same group unless the container's weights have changed.
       */
      public static void clearCache()
      {
         for( AbTest test : AbTest.values() )
         {
            test.assignedGroup = null;
         }
      }

      AbTest( String containerKey, String dataLayerVariable, int customDimensionIndex, String... groups )
      {
         this.containerKey = containerKey;
         this.groupPercentKey = containerKey + "GroupPercent";
         this.assignedGroupKey = containerKey + "AssignedGroup";
         this.dataLayerVariable = dataLayerVariable;
         this.customDimensionIndex = customDimensionIndex;
         this.groups = groups;
      }

      /**
       * Null means not yet resolved; once set, getGroup returns it without touching the container.
       */
      private String assignedGroup;

      /**
       * Returns null until the container has loaded and holds a non-empty weight string for this
       * test's key.
       */
      public final String getGroup()
      {
         if( assignedGroup != null )
         {
            return assignedGroup;
         }

         ContainerManager containerManager = ContainerManager.getInstance();
         Container container = containerManager.containerHolder != null ? containerManager.containerHolder.getContainer() : null;
         String groupPercentStr = null;
         if( container != null && TextUtils.isEmpty( containerKey ) == false )
         {
            groupPercentStr = container.getString( containerKey );

            if( DebugLog.debugEnabled )
            {
               DebugLog.logTrace( containerManager.logClass, "key: " + containerKey + ", value: " + groupPercentStr );
            }
         }

         if( TextUtils.isEmpty( groupPercentStr ) )
         {
            return null; // container not loaded yet or no weights configured
         }

         Context context = BaseApplication.getAppContext();
         int assignedIndex;

         // If the stored weight string matches the current one, the stored index is reused, so a
         // user keeps their group until the weights change.
         if( groupPercentStr.equals( Preferences.getStringPref( context, this ) ) )
         {
            assignedIndex = Preferences.getIntPref( context, this );
         }
         else
         {
            String[] split = groupPercentStr.split( "," );
            int totalWeight = 0;
            // Only as many buckets as there are both groups and weights: extra weights are
            // ignored, and groups without a weight are never chosen.
            int[] upperBounds = new int[ Math.min( groups.length, split.length ) ];
            for( int i = 0; i < upperBounds.length; ++i )
            {
               int weight;
               try
               {
                  weight = Integer.parseInt( split[ i ] );
               }
               catch( NumberFormatException e )
               {
                  // An unparsable weight counts as zero, so its group is never chosen while the
                  // other bounds stay correct.
                  weight = 0;
                  DebugLog.log( logClass, "Error parsing weight for " + name() + ": " + split[ i ] );
               }

               // Bounds are cumulative: weights "30,70" give bounds [30, 100] and a total of 100,
               // so a random 45 falls below 100 but not 30 and picks index 1.
               totalWeight += weight;
               upperBounds[ i ] = totalWeight;
            }

            assignedIndex = -1;
            // With a total of zero no draw happens, nothing is persisted and null is returned, so
            // a later call tries again.
            if( totalWeight > 0 )
            {
               int randomNumber = AppUtils.getRandom().nextInt( totalWeight );

               for( int i = 0; i < upperBounds.length; ++i )
               {
                  if( randomNumber < upperBounds[ i ] )
                  {
                     assignedIndex = i;
                     break;
                  }
               }
            }

            if( assignedIndex >= 0 )
            {
               Preferences.setStringPref( context, this, groupPercentStr );
               Preferences.setIntPref( context, this, assignedIndex );

               if( DebugLog.debugEnabled )
               {
                  DebugLog.logTrace( logClass, name() + " test group assigned: " + assignedIndex );
               }
            }
            else
            {
               DebugLog.log( logClass, "Unable to assign group for " + name() );
            }
         }

         if( assignedIndex >= 0 )
         {
            assignedGroup = groups[ assignedIndex ];
         }

         return assignedGroup;
      }
   }

   public final Class< ? >logClass = getClass();
   /**
    * At most one waiting callback per event type; filled by pushEvent and emptied by execute.
    */
   private Map< EventTracker.QueuedEvent.EventType, EventCallback > pendingCallbacks = new EnumMap<>( EventTracker.QueuedEvent.EventType.class );
   /**
    * Null until the first successful load; getGroup and load check it before use.
    */
   public ContainerHolder containerHolder;
   /**
    * Volatile so the double-checked locking in getInstance publishes a fully built instance.
    */
   private static volatile ContainerManager instance;

   /**
    * Prefers a saved or network container over the bundled default resource; the result callback
    * waits up to 5000 ms.
    */
   private ContainerManager()
   {
      TagManager tm = TagManager.getInstance( BaseApplication.getAppContext() );

      tm.setVerboseLoggingEnabled( DebugLog.debugEnabled );

      // Prefers a saved or network container over the bundled R.raw.tm_default; the result
      // callback waits up to 5000 ms.
      PendingResult< ContainerHolder > pending = tm.loadContainerPreferNonDefault( getContainerId(), R.raw.tm_default );
      pending.setResultCallback( this, 5000, TimeUnit.MILLISECONDS );
   }

   public static boolean isConfigured()
   {
      // True when the container id string resource is non-empty.
      return getContainerId().length() > 0;
   }

   private static String containerId;

   /**
    * Read from resources on first use and cached in the static field afterwards.
    */
   private static String getContainerId()
   {
      if( containerId == null )
      {
         containerId = BaseApplication.getAppResources().getString( R.string.gtm_containerId );
      }

      return containerId;
   }

   public static ContainerManager getInstance()
   {
      if( instance == null )
      {
         synchronized( ContainerManager.class )
         {
            if( instance == null )
            {
               instance = new ContainerManager();
            }
         }
      }

      return instance;
   }

   /**
    * Creates the manager, which starts the container load.
    */
   public static void prepare()
   {
      getInstance();
   }

   /**
    * Refreshes the container once it has loaded; before that the pending load is left to finish.
    */
   public static void load()
   {
      ContainerManager manager = getInstance();
      if( manager.containerHolder != null )
      {
         manager.containerHolder.refresh();
      }
   }

   /**
    * Fetches the ad rules ahead of the first ad, through the container when one is configured.
    */
   public static void prefetch()
   {
      AdRulesFetcher.refreshRules( BaseApplication.getAppContext() );
   }

   /**
    * Returns false without pushing anything while a callback for this type is still waiting,
    * whether or not the new call has a callback. Otherwise it stores any callback and pushes the
    * event, returning true.
    */
   final boolean pushEvent( EventTracker.QueuedEvent.EventType type, Map<String, Object> parameters, EventCallback callback )
   {
      if( pendingCallbacks.containsKey( type ) )
      {
         return false;
      }

      if( callback != null )
      {
         pendingCallbacks.put( type, callback );
      }

      TagManager.getInstance( BaseApplication.getAppContext() ).getDataLayer().pushEvent( type.eventName, parameters );

      return true;
   }

   @Override
   public void execute( String handlerName, Map<String, Object> parameters )
   {
      if( DebugLog.debugEnabled )
      {
         DebugLog.logTrace( logClass, "Custom function call tag : " + handlerName + "  is fired." + "parameters: " + ( parameters == null ? " " : parameters.toString() ) );
      }

      // Unknown handler names map to null, and EnumMap.get(null) returns null, so such tags are
      // ignored.
      EventTracker.QueuedEvent.EventType eventType = EventTracker.QueuedEvent.EventType.fromHandlerName( handlerName );
      EventCallback callback = pendingCallbacks.get( eventType );

      if( callback != null )
      {
         // The callback runs before it is removed, so a pushEvent of the same type made from
         // inside onEvent is rejected.
         callback.onEvent( parameters );
         pendingCallbacks.remove( eventType );
      }
   }

   public static void pushDimensions( String screenSize, String connectivity, String deviceType )
   {
      DataLayer dataLayer = TagManager.getInstance( BaseApplication.getAppContext() ).getDataLayer();

      dataLayer.push( "custom_dimension_screen_size", screenSize );
      dataLayer.push( "custom_dimension_connectivity", connectivity );
      // The app skin dimension is optional; screen size and connectivity are always pushed.
      if( deviceType != null )
      {
         dataLayer.push( "custom_dimension_app_skin", deviceType );
      }
      AbTest.pushToDataLayer( dataLayer );
   }

   public static void pushValue( String key, Object value )
   {
      // Empty keys and null values are ignored rather than pushed.
      if( TextUtils.isEmpty( key ) || value == null )
      {
         return;
      }

      TagManager.getInstance( BaseApplication.getAppContext() ).getDataLayer().push( key, value );
   }

   /**
    * A refreshed container is a new object, so the holder is replaced and the function-call tags
    * are registered on it again.
    */
   @Override
   public void onContainerAvailable( ContainerHolder containerHolder, String containerVersion )
   {
      Container container = containerHolder.getContainer();
      this.containerHolder = containerHolder;
      registerFunctionCallTags( container );
   }

   private void registerFunctionCallTags( Container container )
   {
      for( EventTracker.QueuedEvent.EventType type : EventTracker.QueuedEvent.EventType.values() )
      {
         // Only event types with a handler name can fire function-call tags.
         if( type.handlerName != null )
         {
            container.registerFunctionCallTagCallback( type.handlerName, this );
         }
      }
   }
}
