/*
 * Queues analytics events until the Tag Manager container loads, then sends them through
 * ContainerManager.pushEvent. Each track method builds a data-layer parameter map and passes it to
 * enqueueOrSend, which adds to the queue while it exists and pushes directly otherwise.
 * flushPending, called from ContainerManager.onResult, drains the queue and sets it to null under
 * the lock, so later events skip queuing. The download events carry callbacks that run when the
 * container fires their function-call tag.
 */
package com.sellalia.common.analytics2;

import com.sellalia.common.util.DebugLog;
import com.google.android.gms.tagmanager.DataLayer;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class EventTracker
{
   private static Object lock = new Object();
   /**
    * Null once flushed, which marks the container as loaded; lock guards adds, polls and the
    * switch to null.
    */
   private static Queue< QueuedEvent > pendingEvents = new LinkedList<>();

   public static void trackEvent( String category, String action, String label, Long value )
   {
      // A null or negative value becomes -1, e.g. -5 becomes -1, while 0 is kept.
      if( value == null || value.longValue() <= -1 )
      {
         value = -1L;
      }

      if( DebugLog.debugEnabled )
      {
         DebugLog.logTrace( EventTracker.class, "constructTrackEvent: " + category + ", " + action + ", " + value );
      }

      Map<String, Object> parametrs = DataLayer.mapOf( "category", category );
      parametrs.put( "action", action );
      parametrs.put( "label", label );
      parametrs.put( "value", value );

      enqueueOrSend( QueuedEvent.EventType.TRACK, parametrs, null );
   }

   public static void trackView( String viewName )
   {
      DebugLog.logTrace( EventTracker.class, "constructViewEvent: " + viewName );

      Map<String, Object> parametrs = DataLayer.mapOf( "screenName", viewName );

      enqueueOrSend( QueuedEvent.EventType.VIEW, parametrs, null );
   }

   public static void trackDownloadAd( ContainerManager.EventCallback callback )
   {
      DebugLog.logTrace( EventTracker.class, "constructDownloadADEvent: downloadAdRule" );

      Map<String, Object> parametrs = DataLayer.mapOf( "category", "downloadAdRule" );

      enqueueOrSend( QueuedEvent.EventType.DOWNLOAD_AD, parametrs, callback );
   }

   public static void trackNotificationDownload( ContainerManager.EventCallback callback )
   {
      DebugLog.logTrace( EventTracker.class, "constructNotificationDownloadEvent: appLaunch" );

      Map<String, Object> parametrs = DataLayer.mapOf( "action", "appLaunch" );

      enqueueOrSend( QueuedEvent.EventType.DOWNLOAD_NOTIFICATION_SETTING, parametrs, callback );
   }

   private static void enqueueOrSend( QueuedEvent.EventType eventType, Map<String, Object> parametrs, ContainerManager.EventCallback callback )
   {
      if( parametrs == null )
      {
         return;
      }

      boolean enqueued = false;
      // The unlocked check avoids locking after the flush; the second check under the lock is
      // needed because flushPending may null the queue in between.
      if( pendingEvents != null )
      {
         synchronized( lock )
         {
            if( pendingEvents != null )
            {
               pendingEvents.add( new QueuedEvent( eventType, parametrs, callback ) );
               enqueued = true;
            }
         }
      }

      if( !enqueued )
      {
         // When sent directly, a false return from pushEvent goes unnoticed and the event is
         // lost.
         ContainerManager.getInstance().pushEvent( eventType, parametrs, callback );
      }
   }

   /**
    * The first drain pushes events without holding the lock, so producers are not blocked. The
    * second drain, under the lock, catches events added meanwhile before the queue is nulled, so
    * none is stranded.
    */
   static void flushPending()
   {
      if( pendingEvents == null )
      {
         return;
      }

      drainQueue();

      synchronized( lock )
      {
         drainQueue();

         pendingEvents = null;
      }
   }

   private static void drainQueue()
   {
      while( !pendingEvents.isEmpty() )
      {
         QueuedEvent event;

         synchronized( lock )
         {
            event = pendingEvents.poll();
         }

         // The return value of pushEvent is not checked here.
         ContainerManager.getInstance().pushEvent( event.type, event.params, event.callback );
      }
   }

   public static final class QueuedEvent
   {
      public final EventType type;
      public final Map<String, Object> params;
      public final ContainerManager.EventCallback callback;

      public QueuedEvent( EventType type, Map<String, Object> params, ContainerManager.EventCallback callback )
      {
         this.type = type;
         this.params = params;
         this.callback = callback;
      }

      public enum EventType
      {
         TRACK( "eventTrack" ),
         VIEW( "eventView" ),
         /**
          * The second argument is the function-call tag handler name; only these two types
          * register a handler.
          */
         DOWNLOAD_AD( "eventDownloadAD", "AdRuleDownloadedHandler" ),
         DOWNLOAD_NOTIFICATION_SETTING( "eventDownloadNotificationSetting", "NotificationSettingDownloadHandler" );

         public final String eventName;
         public final String handlerName;

         EventType( String eventName )
         {
            this( eventName, null );
         }

         EventType( String eventName, String handlerName )
         {
            this.eventName = eventName;
            this.handlerName = handlerName;
         }

         public static EventType fromHandlerName( String name )
         {
            for( EventType type : EventType.values() )
            {
               // The match ignores case; TRACK and VIEW have null handler names, which
               // equalsIgnoreCase never matches.
               if( name.equalsIgnoreCase( type.handlerName ) )
               {
                  return type;
               }
            }

            return null;
         }
      }
   }
}
