/*
 * Two-value enum held by FeedbackOptions.selectionType: SingleSelection or MultipleSelection.
 */
package com.telverix.hydra.inapp.repository.model

enum class SelectionType {
    SingleSelection, MultipleSelection
}
