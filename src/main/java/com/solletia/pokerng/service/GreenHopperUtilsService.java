/*
 * Reaches GreenHopper board services (rapid views) through the OSGi registry, plugin containers
 * and reflection, and picks between method variants at runtime by checking which signatures exist.
 * getRapidViewService is the shared entry point: it takes the public OSGi service or digs it out
 * of the creation service, then strips any JDK proxy. The unwrapping matters because several
 * methods read private fields such as "rapidViewManager" or "rapidViewPermissionService", and
 * those exist only on the concrete object. Board lookups, history and permission checks pass a
 * user object that is either a User or an ApplicationUser, depending on which signature the
 * installed API declares.
 */
package com.solletia.pokerng.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.fugue.Option;
import com.atlassian.greenhopper.api.rapid.view.RapidViewCreationService;
import com.atlassian.greenhopper.manager.rapidview.RapidViewManager;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.model.rapid.StatisticsField;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.RapidViewHistoryServiceImpl;
import com.atlassian.greenhopper.service.rapid.view.RapidViewPermissionService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.rapid.view.statistics.EstimateStatisticService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserHistoryManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class contains different non-trivial ways of working or accessing GreenHopper API,
 * most examples below use Reflection to reach GreenHopper internals.
 *
 *  For most of the code in this class, {@link PluginContainerAccessor#getGreenHopperBean(Class)}
 *  can be used instead, which will use a bean from the GH container context
 */
@Component
@Deprecated
public class GreenHopperUtilsService {
   private static final Logger log = LoggerFactory.getLogger(GreenHopperUtilsService.class);

   /**
    * Returns the concrete service object, never a proxy, because removeProxy either unwraps a
    * proxy or throws IllegalStateException; when the OSGi registry yields null, it falls back to
    * digRapidViewService.
    */
   @SuppressWarnings("deprecation")
   public RapidViewService getRapidViewService() {
      RapidViewService rapidViewServicePublic = ComponentAccessor.getOSGiComponentInstanceOfType(RapidViewService.class);
      RapidViewService rapidViewService;
      if (rapidViewServicePublic != null) {
         rapidViewService = rapidViewServicePublic;
      } else {
         rapidViewService = digRapidViewService();
      }
      return removeProxy(rapidViewService);
   }

   @SuppressWarnings("deprecation")
   public boolean rapidBoardExists(long boardId) throws Exception {
      boolean result;

      RapidViewService rapidViewService = getRapidViewService();
      // getAccessibleMethod returns null unless a public method with exactly a Long parameter
      // exists, and that null selects the fallback branch below.
      Method rapidViewExistsMethod = MethodUtils.getAccessibleMethod(RapidViewService.class, "rapidViewExists", Long.class);

      if (rapidViewExistsMethod != null) {      //public method
         // boardId is autoboxed to Long to match the looked-up signature.
         result = (boolean) rapidViewExistsMethod.invoke(rapidViewService, boardId);
      } else {
         //fallback to use the RapidViewManager
         RapidViewManager rapidViewManager = (RapidViewManager) FieldUtils.readDeclaredField(rapidViewService, "rapidViewManager", true);
         ServiceOutcome<RapidView> rapidViewServiceOutcome = rapidViewManager.get(boardId);
         // An invalid outcome, as for an unknown board id, yields false instead of an exception.
         result = rapidViewServiceOutcome.isValid();
      }

      return result;
   }

   /**
    * @return Optional.empty()  if GH is unavailable or board with such id does not exist
    */
   public Optional<Boolean> isKanban(long boardId) {
      // Empty when the GreenHopper plugin is not enabled or exposes no RapidViewManager bean.
      Optional<ServiceOutcome<RapidView>> rapidView = PluginContainerAccessor.getGreenHopperBean(RapidViewManager.class)
              .map(service -> service.get(boardId));

      // An invalid outcome becomes empty; a valid board maps to true only for KANBAN, so every
      // other board type gives false.
      return rapidView.filter(ServiceOutcome::isValid)
              .map(ServiceOutcome::getValue)
              .map(RapidView::getType)
              .map(boardType -> (boardType == RapidView.Type.KANBAN));
   }

   /**
    * @return CustomFieldId of estimation field id or  Optional.empty()
    *
    * Returns empty if GH is unavailable, board does not exists or it doesn't have estimation field
    */
   public Optional<String> getEstimationFieldId(long boardId) {
      // The board object carries only the id, and this stub is what the estimate service receives.
      RapidView rapidView = RapidView.builder().id(boardId).build();

      // Statistics that are not field based are filtered out, so those boards also yield empty.
      return PluginContainerAccessor.getGreenHopperBean(EstimateStatisticService.class)
              .map(estimateStatisticService -> estimateStatisticService.getEstimateStatistic(rapidView))
              .filter(StatisticsField::isFieldBased)
              .map(StatisticsField::getField)
              .map(Field::getId);
   }

   /**
    * Builds a history service by hand and injects its two dependencies through private fields;
    * both must be set before getMostRecent is invoked.
    */
   @SuppressWarnings({"unchecked", "deprecation"})
   public Option<RapidView> getLastVisibleRapidView(User user) {
      UserHistoryManager userHistoryManager = ComponentAccessor.getOSGiComponentInstanceOfType(UserHistoryManager.class);
      RapidViewService rapidViewService = getRapidViewService();
      RapidViewHistoryServiceImpl rapidViewHistoryService = new RapidViewHistoryServiceImpl();

      try {
         java.lang.reflect.Field userHistoryManageField = RapidViewHistoryServiceImpl.class.getDeclaredField("userHistoryManager");
         userHistoryManageField.setAccessible(true);
         userHistoryManageField.set(rapidViewHistoryService, userHistoryManager);

         java.lang.reflect.Field rapidViewServiceField = RapidViewHistoryServiceImpl.class.getDeclaredField("rapidViewService");
         rapidViewServiceField.setAccessible(true);
         rapidViewServiceField.set(rapidViewHistoryService, rapidViewService);

         //the available overload depends on the GH version
         Method getMostRecentForUser = MethodUtils.getAccessibleMethod(RapidViewHistoryServiceImpl.class, "getMostRecent", User.class);
         // The User overload is tried first; the ApplicationUser one is used only when the User
         // overload is absent, with the user converted through ApplicationUsers.from.
         Method getMostRecentForApplicationUser = MethodUtils.getAccessibleMethod(RapidViewHistoryServiceImpl.class, "getMostRecent", ApplicationUser.class);

         if (getMostRecentForUser != null) {
            return Option.option((RapidView)getMostRecentForUser.invoke(rapidViewHistoryService, user));
         } else if (getMostRecentForApplicationUser != null) {
            return Option.option((RapidView)getMostRecentForApplicationUser.invoke(rapidViewHistoryService, ApplicationUsers.from(user)));
         }

      } catch (InvocationTargetException | IllegalAccessException | NoSuchFieldException e) {
         log.warn("Unable to get first visible rapid view", e);
      }
      // Reached when neither overload exists or a listed reflection failure was logged.
      return Option.none();
   }

   /**
    * Reads the service from the creation service's private "rapidViewService" field; only
    * IllegalAccessException is rewrapped, and other failures from readDeclaredField propagate to
    * the caller.
    */
   @SuppressWarnings("deprecation")
   private RapidViewService digRapidViewService() {
      RapidViewCreationService rapidViewCreationService = ComponentAccessor.getOSGiComponentInstanceOfType(RapidViewCreationService.class);

      try {
         return (RapidViewService) FieldUtils.readDeclaredField(rapidViewCreationService, "rapidViewService", true);
      } catch (IllegalAccessException e) {
         throw new RuntimeException("Can't dig to rapidViewService. ", e);
      }
   }

   private RapidViewService removeProxy(RapidViewService rapidViewService) {
      RapidViewService unwrappedRapidViewService;

      // For a JDK dynamic proxy, the target is read from the invocation handler's private "obj"
      // field.
      if (rapidViewService instanceof Proxy) {
         try {
            unwrappedRapidViewService = (RapidViewService) FieldUtils.readDeclaredField(Proxy.getInvocationHandler(rapidViewService), "obj", true);
         } catch (IllegalAccessException e) {
            log.warn("Cannot unwrap from proxy rapidViewService");
            // Throwing here guarantees callers never receive a proxy, whose class lacks the
            // private fields the reflective reads need.
            throw new IllegalStateException("Agile Poker cannot work properly without rapidViewService access.");
         }
      } else {
         unwrappedRapidViewService = rapidViewService;
      }

      return unwrappedRapidViewService;
   }

   /**
    * invokeMethod matches "getRapidViews" by the runtime type of userObject, so the same call
    * works for either user-type variant; any failure is logged and yields an empty list.
    */
   @SuppressWarnings({"deprecation", "unchecked"})
   public List<RapidView> getRapidViews(ApplicationUser user) {
      Object userObject = RapidViewPermissionServiceProxy.getUserObject(user.getDirectoryUser());
      RapidViewService rapidViewService = getRapidViewService();

      try {
         ServiceOutcome<List<RapidView>> result = (ServiceOutcome<List<RapidView>>) MethodUtils.invokeMethod(rapidViewService, "getRapidViews", userObject);
         return result.get();
      } catch (Exception e) {
         log.error("Unable to get the list of rapid views", e);
      }
      return Collections.emptyList();
   }

   /**
    * Permission checks bound to one user and one service instance, which must be the unwrapped
    * service so its private permission field can be read.
    */
   @SuppressWarnings({"deprecation"})
   public static class RapidViewPermissionServiceProxy {
      private final RapidViewService rapidViewService;
      // Resolved once at construction, so every call uses the same variant.
      private final Object userObject;

      public RapidViewPermissionServiceProxy(User user, RapidViewService rapidViewService) {
         this.userObject = RapidViewPermissionServiceProxy.getUserObject(user);
         this.rapidViewService = rapidViewService;
      }

      boolean canEdit(Long boardId) {
         boolean result;

         try {
            ServiceOutcome<RapidView> rapidView =  (ServiceOutcome<RapidView>) MethodUtils.invokeMethod(rapidViewService, "getRapidView", userObject, boardId);

            // A board the user cannot load counts as not editable, and the permission service is
            // then never touched.
            if (!rapidView.isValid()) {
               return false;
            }

            RapidViewPermissionService rapidViewPermissionService = digRapidViewPermissionService();
            result = (boolean) MethodUtils.invokeMethod(rapidViewPermissionService, "canEdit", userObject, rapidView.getValue());
         } catch (Exception e) {
            log.warn("Can't dig to rapidViewPermissionService. ", e);
            // Any reflection or service failure is treated as no edit right.
            result =  false;
         }

         return result;
      }

      //returns an ApplicationUser if the GH API expects one, otherwise the given User
      public static Object getUserObject(User user) {
         // The variant is detected on each call by whether the interface declares
         // getRapidView(ApplicationUser, Long); nothing is cached.
         Method getRapidViewThatUsesApplicationUser = MethodUtils.getAccessibleMethod(RapidViewService.class, "getRapidView", ApplicationUser.class, Long.class);
         return (getRapidViewThatUsesApplicationUser != null) ?
                 ApplicationUsers.from(user) : user;
      }

      private RapidViewPermissionService digRapidViewPermissionService() throws Exception {
         return (RapidViewPermissionService) FieldUtils.readDeclaredField(rapidViewService, "rapidViewPermissionService", true);
      }
   }

}
