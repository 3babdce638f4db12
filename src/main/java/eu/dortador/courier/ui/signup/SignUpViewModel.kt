/*
 * Sign-up reuses AccountViewModel and its factory under sign-up names, with no code of its own.
 */
package eu.dortador.courier.ui.signup

import eu.dortador.courier.ui.account.AccountViewModel
import eu.dortador.courier.ui.account.AccountViewModelFactory

typealias SignUpViewModel = AccountViewModel

typealias SignUpViewModelFactory = AccountViewModelFactory
