/*
 * Drives the app's home-screen widget: it draws each widget instance, turns taps into broadcasts
 * back to itself, and opens app screens or changes stored widget settings in response. onUpdate
 * picks a logged-out or logged-in layout based on the stored auth code, and the logged-in path
 * calls update for each widget id. update binds the header buttons to broadcasts whose action
 * string is a command plus "@" plus the widget id, and binds the task list to WidgetService.
 * onReceive parses those action strings, or the ACTION and TaskID extras sent by list-row clicks,
 * and either starts an activity, saves a task, or asks the list to reload. The static mContext is
 * written by onReceive and read by updateWidget, so updateWidget relies on an earlier broadcast in
 * the same process.
 */
package com.vallelia.app.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.vallelia.app.R;
import com.vallelia.app.activities.AddTaskActivity;
import com.vallelia.app.activities.ChooseWorkspaceActivity;
import com.vallelia.app.activities.IntroActivity;
import com.vallelia.app.activities.ProjectsActivity;
import com.vallelia.app.activities.SetOrderActivity;
import com.vallelia.app.activities.TaskActivity;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Task;
import com.vallelia.app.util.Functions;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each widget instance is keyed by its app-widget id, which is used for the stored project choice
 * and view type read through Functions.
 */
public class WidgetProvider extends AppWidgetProvider {

    public static String CHECK_TASK = "com.vallelia.app.APPWIDGET_CHECK_TASK";
    /**
     * Holds the Context of the most recent command broadcast, so that the static updateWidget has
     * a Context to query projects and widget state with.
     */
    public static Context mContext;

    /**
     * An empty auth code means no one is logged in, so every widget gets the sign-in prompt
     * instead of a task list.
     */
    @Override
    public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if( Functions.getAuthCode( ctxt ).equals( "" ) ) {

            for (int i = 0; i < appWidgetIds.length; i++) {

                RemoteViews widget = new RemoteViews(ctxt.getPackageName(),
                        R.layout.widget);

                // Both states live in one layout, so exactly one container is shown and the other
                // is removed from layout.
                widget.setViewVisibility( R.id.notLoggedIn, View.VISIBLE );
                widget.setViewVisibility( R.id.loggedIn, View.GONE );

                Intent chooseIntent = new Intent( ctxt, IntroActivity.class );
                // Tapping anywhere on the logged-out container opens IntroActivity.
                PendingIntent choosePI = PendingIntent.getActivity(ctxt, 2, chooseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setOnClickPendingIntent( R.id.notLoggedIn, choosePI );

                appWidgetManager.updateAppWidget( appWidgetIds[i], widget );

            }

        }else{

            // The project list is loaded once and shared by all widgets being redrawn, since
            // update only needs it as a fallback.
            ArrayList<Project> projects = new Project().Get( ctxt );

            for (int i = 0; i < appWidgetIds.length; i++) {

                update( projects, appWidgetManager, ctxt, appWidgetIds[i] );

            } // end update widgets

            super.onUpdate(ctxt, appWidgetManager, appWidgetIds);
        }

    } // end onUpdate( )


    /**
     * super.onReceive runs first, so standard widget broadcasts still reach onUpdate. Then the
     * ACTION extra, set by list-row clicks, is checked before the intent's action string, which
     * carries header commands as "COMMAND@widgetId".
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        Bundle extras = intent.getExtras();

        // Defaults of "" and 0 let the equals checks below run when the intent has no extras.
        String action = "";
        String strTask = intent.getAction();
        int TaskID = 0;

        if (extras != null) {

            if (extras.containsKey("ACTION")) {
                action = extras.getString("ACTION", "");
            }

            if ( extras.containsKey("TaskID")) {
                TaskID = extras.getInt("TaskID", 0);
            }

            if ( extras.containsKey("WorkspaceID")) {
                extras.getInt("WorkspaceID", 0);
            }

        }

        if( action.equals( "REDIRECT_TO_TASK" ) ){ // disponibilizo uma opção para o usuário clicar em uma tarefa no widget

            Intent i = new Intent( context, TaskActivity.class );
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            i.putExtra( "TaskID", TaskID );
            context.startActivity(i);

        }else if( action.equals( "CHECK_TASK" ) ){ // disponibilizo a aplicação de marcar uma tarefa com concluída

            // TaskID falls back to 0 when the extra is missing.
            Task taskItem = new Task().GetTask( context, TaskID );

            // The player releases itself when playback completes, so no reference is kept.
            if( Functions.getAlarm( context ) ) { // verifico se sons de alarme estão ativados
                MediaPlayer mp = MediaPlayer.create(context, R.raw.swipe);
                // The player is released once the sound has played.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }

            // The completion time is recorded for both repeating and one-off tasks.
            taskItem.completedate = new Date();
            // A repeating task stays pending (Status 0, unchecked) with its date moved to the next
            // occurrence. A one-off task gets Status 1. Only the Status column is named for Commit
            // in either case.
            if( Alarm.IsRepetition( taskItem ) ){ // verifico se a tarefa é repetida para alterar o status para em espera ou concluída e atualizar a data da tarefa
                taskItem.Checked = false;
                taskItem.Date = Alarm.CalculateNextDate( taskItem ).getTime();
                taskItem.Status = 0;
                taskItem.Columns = "Status";
                taskItem.Commit( context );
            }else{
                taskItem.Status = 1;
                taskItem.Columns = "Status";
                taskItem.Commit( context );
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
            // Every instance of this widget reloads its list, because the checked task may appear
            // in more than one of them.
            appWidgetManager.notifyAppWidgetViewDataChanged( appWidgetIds, R.id.listViewWidget );

        }else if( strTask.indexOf("CHOOSE_WORKSPACE") > -1 ){ // permito a aplicação de seleção de workspace para o widget atual

            // The widget id follows the "@". For example, "CHOOSE_WORKSPACE@17" splits into
            // ["CHOOSE_WORKSPACE", "17"], giving 17.
            int WidgetID = Integer.parseInt(strTask.split("@")[1]);
            // Set before the chooser opens, because the choice is later applied through
            // updateWidget, which reads mContext.
            mContext = context;

            Intent chooseIntent = new Intent( context, ChooseWorkspaceActivity.class );
            chooseIntent.putExtra("WidgetID", WidgetID);
            chooseIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            context.startActivity(chooseIntent);

        }else if( strTask.indexOf("ADD_TASK") > -1 ){ // encaminho o usuário para adicionar uma tarefa no widget atual

            mContext = context;

            int WidgetID = Integer.parseInt( strTask.split("@")[1] );
            // The project stored for this widget, or whatever getWidgetState returns when none has
            // been chosen, becomes the default project for the new task.
            int ProjectID = Functions.getWidgetState( mContext, WidgetID );

            Intent addTaskIntent = new Intent( context, AddTaskActivity.class );
            addTaskIntent.putExtra( "ProjectID", ProjectID );
            addTaskIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            context.startActivity(addTaskIntent);

        }else if( strTask.indexOf("SET_ORDER") > -1 ){ // disponibilizo a opção de o usuário alterar a ordenação das tarefas no widget atual

            mContext = context;
            int WidgetID = Integer.parseInt( strTask.split("@")[1] );
            int ProjectID = Functions.getWidgetState( mContext, WidgetID );

            Intent setOrderIntent = new Intent( context, SetOrderActivity.class );
            setOrderIntent.putExtra( "ProjectID", ProjectID );
            setOrderIntent.putExtra( "WidgetID", WidgetID );
            setOrderIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            context.startActivity(setOrderIntent);

        }else if( strTask.indexOf( "MY_TASK" ) > -1 ){ // disponibilizo a visualização de tarefas pendentes para o widget atual

            mContext = context;

            int WidgetID = Integer.parseInt( strTask.split("@")[1] );
            // View type 1 selects pending tasks, and COMPLETE_TASK below stores 2 for completed
            // ones. Only the list data of the matching widget is refreshed.
            Functions.setWidgetViewType( mContext, WidgetID, 1 );

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
            ComponentName thisWidget = new ComponentName( context, WidgetProvider.class );
            int[] appWidgetIds = AppWidgetManager.getInstance( context ).getAppWidgetIds( thisWidget );

            // Other instances keep their lists untouched. If WidgetID is no longer a live id, the
            // new view type is still saved but nothing is redrawn.
            for (int i = 0; i < appWidgetIds.length; i++) {

                if( appWidgetIds[i] == WidgetID ){
                    appWidgetManager.notifyAppWidgetViewDataChanged( appWidgetIds[i], R.id.listViewWidget );
                }

            }

        }else if( strTask.indexOf( "COMPLETE_TASK" ) > -1 ){ // disponibilizo a visualização de tarefas concluídas para o widget atual

            mContext = context;

            int WidgetID = Integer.parseInt( strTask.split("@")[1] );
            Functions.setWidgetViewType( mContext, WidgetID, 2 );

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
            ComponentName thisWidget = new ComponentName( context, WidgetProvider.class );
            int[] appWidgetIds = AppWidgetManager.getInstance( context ).getAppWidgetIds( thisWidget );

            for (int i = 0; i < appWidgetIds.length; i++) {

                if( appWidgetIds[i] == WidgetID ){
                    appWidgetManager.notifyAppWidgetViewDataChanged( appWidgetIds[i], R.id.listViewWidget );
                }

            }

        }else if( strTask.indexOf( "UPDATE_WIDGETS" ) > -1 ) { // tendo uma mudança nos dados o widget será atualizado

            mContext = context;

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
            // Reuses onUpdate for every instance, so the auth check also runs again when data
            // changes.
            onUpdate( mContext, appWidgetManager, appWidgetIds );

        }

    } // end onReceive( )


    /**
     * Builds the full logged-in view for one widget and pushes it. The widget's saved project id
     * wins when it is positive. Otherwise the first loaded project is used, and with no projects
     * the headline stays empty.
     */
    public static void update( ArrayList<Project> projects, AppWidgetManager appWidgetManager, Context ctxt, int appWidgetId ){

        RemoteViews widget = new RemoteViews(ctxt.getPackageName(),
                R.layout.widget);

        widget.setViewVisibility( R.id.notLoggedIn, View.GONE );
        widget.setViewVisibility( R.id.loggedIn, View.VISIBLE );

        String headline = "";

        Project project = null;
        if( Functions.getWidgetState( ctxt, appWidgetId ) > 0 ){
            project = new Project().GetProjectFromID( ctxt, Functions.getWidgetState( ctxt, appWidgetId ) );
        }else if( projects.size() > 0 ){
            project = projects.get( 0 );
        }

        if( project != null ){
            headline = project.Headline;
        }

        Intent toAppIntent = new Intent( ctxt, ProjectsActivity.class );
        // The header opens the project list screen inside the app.
        PendingIntent toAppPI = PendingIntent.getActivity(ctxt, 2, toAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent( R.id.header, toAppPI );

        // The header buttons all use request code 2 but differ in action string, so each widget's
        // PendingIntents stay separate and FLAG_UPDATE_CURRENT does not overwrite one with
        // another.
        Intent chooseIntent = new Intent( ctxt, WidgetProvider.class );
        chooseIntent.setAction( "CHOOSE_WORKSPACE@" + appWidgetId );
        PendingIntent choosePI = PendingIntent.getBroadcast(ctxt, 2, chooseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setTextViewText( R.id.workspaceName, headline );
        widget.setOnClickPendingIntent( R.id.workspaceName, choosePI );
        // The workspace name and the down arrow share one intent, so both open the workspace
        // chooser.
        widget.setOnClickPendingIntent( R.id.down, choosePI );

        Intent addIntent = new Intent( ctxt, WidgetProvider.class );
        addIntent.setAction( "ADD_TASK@" + appWidgetId );
        PendingIntent addPI = PendingIntent.getBroadcast(ctxt, 2, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent( R.id.add, addPI );

        Intent sortIntent = new Intent( ctxt, WidgetProvider.class );
        sortIntent.setAction( "SET_ORDER@" + appWidgetId );
        PendingIntent sortPI = PendingIntent.getBroadcast(ctxt, 2, sortIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent( R.id.sort, sortPI );

        Intent myIntent = new Intent( ctxt, WidgetProvider.class );
        myIntent.setAction( "MY_TASK@" + appWidgetId );
        PendingIntent myPI = PendingIntent.getBroadcast(ctxt, 2, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent( R.id.my, myPI );

        Intent checkedIntent = new Intent( ctxt, WidgetProvider.class );
        checkedIntent.setAction( "COMPLETE_TASK@" + appWidgetId );
        PendingIntent completePI = PendingIntent.getBroadcast(ctxt, 2, checkedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent( R.id.complete, completePI );

        Intent svcIntent = new Intent( ctxt, WidgetService.class );
        svcIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
        // Writing the intent's own URI into its data makes intents for different widget ids
        // unequal, so the system keeps a separate list adapter per widget instead of reusing one
        // intent that differs only in extras.
        svcIntent.setData( Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)) );
        widget.setRemoteAdapter( appWidgetId, R.id.listViewWidget, svcIntent );

        Intent clickIntent = new Intent( ctxt, WidgetProvider.class );
        PendingIntent clickPI = PendingIntent.getBroadcast(ctxt,1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        // Row clicks fill this template in with each row's fill-in intent. The template has no
        // action, so onReceive dispatches these clicks through the ACTION extra.
        widget.setPendingIntentTemplate( R.id.listViewWidget, clickPI );

        appWidgetManager.updateAppWidget( appWidgetId, widget );

    }

    /**
     * Saves ProjectInput as the widget's project, then redraws only that widget. It needs mContext
     * to have been set by onReceive beforehand.
     */
    public static void updateWidget( int WidgetID, Project ProjectInput ){

        ArrayList<Project> projects = new Project().Get( mContext );

        // The state is written before update runs, because update reads the project id back
        // through getWidgetState.
        Functions.setWidgetState( mContext, WidgetID, ProjectInput.ID );

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( mContext );
        // Tells the list adapter to refetch, since the tasks shown depend on the project that was
        // just saved.
        appWidgetManager.notifyAppWidgetViewDataChanged( WidgetID, R.id.listViewWidget );

        ComponentName thisWidget = new ComponentName( mContext, WidgetProvider.class);
        int[] appWidgetIds = AppWidgetManager.getInstance( mContext ).getAppWidgetIds( thisWidget );

        // Only the widget whose id matches is rebuilt, and a stale id leaves every widget as it
        // was.
        for (int i = 0; i < appWidgetIds.length; i++) {

            if( appWidgetIds[i] == WidgetID ) {

                update( projects, appWidgetManager, mContext, appWidgetIds[i] );

            }
        }

    } // end updateWidget( )

} //end WidgetProvider class
