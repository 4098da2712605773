/*
 * Builds the app's Compose navigation graph, tying login, home, movie detail and series detail
 * screens to one shared AppContainer. NavHost registers the route patterns, while routeMovieDetail
 * and routeSeriesDetail build the concrete paths that fill them in. Detail screens read a Long id
 * from their back stack entry and leave through popBackStack.
 */
package de.evdavio.phone.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.home.HomeScreen
import de.evdavio.phone.ui.login.LoginScreen
import de.evdavio.phone.ui.movies.MovieDetailScreen
import de.evdavio.phone.ui.series.SeriesDetailScreen

const val RouteLogin = "login"
const val RouteHome = "home"
/**
 * The placeholder name must match the navArgument name and the getLong key below, or the id is not
 * extracted.
 */
const val RouteMovieDetail = "movie/{movieId}"
const val RouteSeriesDetail = "series/{seriesId}"

/**
 * For example, routeMovieDetail(42) yields "movie/42", which RouteMovieDetail matches with movieId
 * = 42.
 */
fun routeMovieDetail(movieId: Long) = "movie/$movieId"
fun routeSeriesDetail(seriesId: Long) = "series/$seriesId"

@Composable
fun AppNavGraph(
    navController: NavHostController,
    startDestination: String,
    container: AppContainer,
) {
    // The caller's startDestination has to be one of the routes registered in this block.
    NavHost(navController = navController, startDestination = startDestination) {
        // After a successful login, the login entry is popped inclusively, so Back from home
        // cannot reopen it.
        composable(RouteLogin) {
            LoginScreen(
                container = container,
                onLoggedIn = {
                    navController.navigate(RouteHome) { popUpTo(RouteLogin) { inclusive = true } }
                },
            )
        }
        composable(RouteHome) {
            // Logging out pops home so Back cannot return to it, while adding a playlist keeps home
            // beneath the login screen.
            HomeScreen(
                container = container,
                onMovieClick = { id -> navController.navigate(routeMovieDetail(id)) },
                onSeriesClick = { id -> navController.navigate(routeSeriesDetail(id)) },
                onLoggedOut = { navController.navigate(RouteLogin) { popUpTo(RouteHome) { inclusive = true } } },
                onAddPlaylist = { navController.navigate(RouteLogin) },
            )
        }
        composable(
            route = RouteMovieDetail,
            arguments = listOf(navArgument("movieId") { type = NavType.LongType }),
        ) { entry ->
            val movieId = entry.arguments?.getLong("movieId") ?: return@composable
            MovieDetailScreen(
                container = container,
                movieId = movieId,
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            route = RouteSeriesDetail,
            arguments = listOf(navArgument("seriesId") { type = NavType.LongType }),
        ) { entry ->
            val seriesId = entry.arguments?.getLong("seriesId") ?: return@composable
            SeriesDetailScreen(
                container = container,
                seriesId = seriesId,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
