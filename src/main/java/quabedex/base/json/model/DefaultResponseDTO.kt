/*
 * Flat transfer form of DefaultResponse: success flag plus optional error.
 */
package quabedex.base.json.model

data class DefaultResponseDTO(val success: Boolean,val error: DefaultResponse.Error? = null)
