package app.evravik.ui

/**
 * One value per screen the app can show.
 */
enum class Screen {
    Login,
    Gift,
    Redeem,
    Games,
    Papers,
    Checkup,
    Home,
    Adopt,
    Chat,
    Diary,
    Trade,
    Eyes,
    Guide,
    Features,
    Manual,
    Radar,
    Settings,
    Withdraw,
    Pile,
    ShareApp,
    Map,
    Journey,
    Gassi,
}
