/*
 * Declares an empty settings class with no state or behaviour.
 */
package settings

class CameraSettings
